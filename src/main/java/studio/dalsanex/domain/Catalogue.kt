/*
 * Parses JSON array text into Artist and Sample lists, one item per element, in array order. Every
 * field is read with getString, so a missing key makes org.json throw JSONException.
 */
package studio.dalsanex.domain

import org.json.JSONArray

object Catalogue {
    fun artists(raw: String): List<Artist> = JSONArray(raw).let { array ->
        (0 until array.length()).map { array.getJSONObject(it).run {
            Artist(getString("id"), getString("name"), getString("dates"),
                getString("brushwork"), getString("palette"), getString("light"),
                getString("composition"), getString("subjects"), getString("avoid"))
        } }
    }

    fun samples(raw: String): List<Sample> = JSONArray(raw).let { array ->
        (0 until array.length()).map { array.getJSONObject(it).run {
            // One sample with any licence outside these three exact strings fails the whole parse
            // with IllegalArgumentException.
            require(getString("licence") in setOf("CC0", "CC0 1.0", "Public domain")) { "Unverified sample licence" }
            val file = getString("file")
            // The file name must be lowercase letters, digits and hyphens ending in .webp, e.g.
            // "water-lilies.webp", and the source URL must start with https.
            require(file.matches(Regex("[a-z0-9-]+\\.webp"))); require(getString("sourceUrl").startsWith("https://"))
            Sample(getString("artistId"), getString("title"), getString("date"), getString("museum"),
                getString("sourceUrl"), getString("licence"), getString("creditLine"), file)
        } }
    }
}
