/*
 * Input modes; of these, only Photo changes the prompt, by adding photo-repainting instructions.
 */
package studio.dalsanex.domain

enum class Mode { Prompt, Photo, Mood }
