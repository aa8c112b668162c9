/*
 * Checks the pure rules, with no Android or network. Catalogue.samples rejects a whole catalogue
 * if any one entry has a disallowed licence, file name or non-HTTPS source. PromptBuilder refuses
 * blank, over-long or artist-naming scenes and adds photo wording only in Photo mode.
 */
package studio.dalsanex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import studio.dalsanex.domain.Artist
import studio.dalsanex.domain.Catalogue
import studio.dalsanex.domain.Mode
import studio.dalsanex.domain.PromptBuilder

class RulesTest {
    /**
     * One catalogue entry as JSON; the defaults make a valid entry.
     */
    private fun sample(licence: String = "CC0", file: String = "a-b.webp", url: String = "https://museum.example/1") =
        """{"artistId":"monet","title":"T","date":"1900","museum":"M","sourceUrl":"$url","licence":"$licence","creditLine":"C","file":"$file"}"""

    @Test
    fun oneBadSampleFailsTheWholeCatalogue() {
        // Both "CC0" and "Public domain" licences are accepted.
        assertEquals(2, Catalogue.samples("[${sample()},${sample(licence = "Public domain")}]").size)
        // Each bad entry fails the whole parse even beside a good one: a CC BY licence, a path
        // with "..", an uppercase name, a non-webp file and an http address.
        listOf(sample(licence = "CC BY 4.0"), sample(file = "../a.webp"), sample(file = "A.webp"), sample(file = "a.png"),
            sample(url = "http://museum.example/1")).forEach { bad ->
            assertThrows(IllegalArgumentException::class.java) { Catalogue.samples("[${sample()},$bad]") }
        }
    }

    @Test
    fun scenesAreValidatedBeforeAPromptIsBuilt() {
        val artist = Artist("monet", "Claude Monet", "1840", "b", "p", "l", "c", "s", "a")
        // Blank text, 3 001 characters, and named artists refused regardless of case or accent.
        listOf("  ", "x".repeat(3_001), "like Picasso", "in the style of Dalí", "in the style of Dali", "MAGRÍTTE pipes").forEach { scene ->
            assertThrows(scene, IllegalArgumentException::class.java) { PromptBuilder.build(artist, scene, Mode.Prompt, 0.5f) }
        }
        // 3 000 characters is still allowed. Names buried inside other words, such as "Picassos"
        // and "dalias", pass.
        PromptBuilder.validate("x".repeat(3_000))
        PromptBuilder.validate("Picassos are not named here, nor dalias")
        val photo = PromptBuilder.build(artist, "A harbour", Mode.Photo, 0.65f)
        // Faithfulness 0.65 is written as "65 percent" in Photo mode.
        assertTrue(photo, photo.startsWith("Repaint the supplied photo.") && "Photo faithfulness: 65 percent." in photo)
        assertTrue("faithfulness" !in PromptBuilder.build(artist, "A harbour", Mode.Prompt, 0.65f))
    }
}
