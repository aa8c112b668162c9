/*
 * Checks the app starts through the manifest's MastersApplication with its five artists listed on
 * Home. It also checks that browsing one artist and choosing to create in its style opens the
 * Create page with that artist set.
 */
package studio.dalsanex

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test
    fun launchesThroughTheManifestAndListsTheArtists() {
        assertTrue(ApplicationProvider.getApplicationContext<android.content.Context>() is MastersApplication)
        node("Claude Monet, public domain sample").assertExists()
        // Exactly five artists are expected, each shown by name.
        assertEquals(5, model.artists.size)
        model.artists.forEach { node(it.name).assertExists() }
    }

    @Test
    fun browsingAnArtistLeadsToCreateInThatStyle() {
        click("Johannes Vermeer")
        // The artist page credits the museum and the public-domain status of its sample.
        node("Rijksmuseum, Amsterdam, public domain image", substring = true).assertExists()
        click("Create in this style")
        node("Artist: Johannes Vermeer").assertExists()
        assertEquals("Create", model.page)
    }
}
