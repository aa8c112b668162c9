/*
 * Covers the Settings, Licences and Gallery pages. Settings refuses a non-HTTPS proxy address or a
 * palette of fewer than six colours and normalises what it stores. Licences lists every sample's
 * source address. The gallery shows only the signed-in account's paintings plus ownerless ones,
 * and opening one moves to the Result page.
 */
package studio.dalsanex

import android.content.Context
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import studio.dalsanex.data.Creation
import studio.dalsanex.domain.Aspect

class PagesTest : AppTest() {
    private val palette = "E-ink palette: six RGB hex values"
    /**
     * The palette is kept apart in SharedPreferences "eink-palette" under "rgb"; null means it was
     * never saved.
     */
    private fun storedPalette() = compose.activity.getSharedPreferences("eink-palette", Context.MODE_PRIVATE).getString("rgb", null)

    @Test
    fun settingsRefuseABadAddressOrPaletteAndSaveTheRest() {
        tab("Settings")
        type("Studio proxy HTTPS address", "http://localhost")
        click("Save settings")
        waitFor("Please enter a valid HTTPS proxy address.")
        type("Studio proxy HTTPS address", "https://localhost/")
        type(palette, "000000,FFFFFF,FF0000")
        click("Save settings")
        waitFor("Please enter six comma-separated RGB hex colours.")
        assertEquals("https://localhost", runBlocking { model.settings.proxyUrl.first() })
        assertNull(storedPalette())
        // Stored form drops "#" and spaces but keeps the case: "#101010, F0F0F0, …" is stored as
        // "101010,F0F0F0,…".
        type(palette, "#101010, F0F0F0, C03030, E0C020, 3050A0, 30A050")
        click("Portrait 9:16")
        click("Save settings")
        waitFor("Settings saved securely.")
        assertEquals("101010,F0F0F0,C03030,E0C020,3050A0,30A050", storedPalette())
        assertEquals("https://localhost", runBlocking { model.settings.proxyUrl.first() })
        tab("Create")
        // The aspect chosen in Settings also becomes the Create page's current choice.
        node("Portrait 9:16").assertIsSelected()
        assertEquals(Aspect.Portrait, model.aspect)
    }

    @Test
    fun licencesListEverySample() {
        tab("Settings")
        click("Licences and credits")
        model.samples.forEach { node(it.sourceUrl, substring = true).assertExists() }
        compose.onNodeWithText("Close").performClick()
    }

    @Test
    fun galleryShowsTheAccountsOwnPaintingsAndOpensOne() {
        runBlocking {
            // Four rows with distinct owners and createdAt 0 to 3 point at a missing file. Signed
            // in as studio-owner, the gallery should list monet (own) and vermeer (empty owner)
            // but not hokusai (another account) or seurat ("personal-key").
            listOf("monet" to "studio-owner@mail.example", "vermeer" to "", "hokusai" to "painter@studio.example",
                "seurat" to "personal-key").forEachIndexed { i, (artist, owner) ->
                model.dao.put(Creation("c$i", "Harbour", artist, "Prompt", "Frame", i.toLong(), "/missing.png", ownerEmail = owner))
            }
        }
        signIn("studio-owner@mail.example", "Owner-password-2026")
        tab("Gallery")
        waitFor("Claude Monet")
        node("Johannes Vermeer").assertExists()
        compose.onNodeWithText("Katsushika Hokusai").assertDoesNotExist()
        compose.onNodeWithText("Georges Seurat").assertDoesNotExist()
        // The tile is scrolled into view first, since the gallery list may not show it yet.
        compose.onNodeWithText("Claude Monet").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("Result", model.page)
        assertEquals("c0", model.selected?.id)
        node("AI-generated").assertExists()
    }
}
