/*
 * One sample artwork record, linked to its Artist through artistId.
 */
package studio.dalsanex.domain

data class Sample(
    val artistId: String, val title: String, val date: String, val museum: String,
    val sourceUrl: String, val licence: String, val creditLine: String, val file: String
)
