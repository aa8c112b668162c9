/*
 * Holds one catalogue artist's style fields; technique joins brushwork, palette, light and
 * composition as period-ended sentences.
 */
package studio.dalsanex.domain

data class Artist(
    val id: String, val name: String, val dates: String,
    val brushwork: String, val palette: String, val light: String,
    val composition: String, val subjects: String, val avoid: String
) { val technique get() = "$brushwork. $palette. $light. $composition." }
