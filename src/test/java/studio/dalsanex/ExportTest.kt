package studio.dalsanex

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import studio.dalsanex.data.Creation
import studio.dalsanex.export.Dither

class ExportTest : AppTest() {
    private fun awaitExport(suffix: String) = waitUntil(120_000) { !model.exporting && model.extraPath?.endsWith(suffix) == true }

    private fun colours(path: String): Set<Int> {
        val bitmap = BitmapFactory.decodeFile(path)
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }.toSet()
    }

    @Test
    fun paintingIsExportedForFramesAndEinkThenSavedAndShared() {
        tab("Settings")
        type("E-ink palette: six RGB hex values", "000000,FFFFFF,C00000,E0C000,0030C0,00A040")
        click("Save settings")
        waitFor("Settings saved securely.")
        signIn("studio-owner@mail.example", "Owner-password-2026")
        tab("Create")
        click("Generate")
        waitFor("Please enter between 1 and 3,000 characters.")
        model.text = "A lighthouse on a cliff"
        click("Generate")
        awaitExport("-4k.png")
        val creation = model.selected!!
        assertEquals(creation.exportPath, model.extraPath)
        assertEquals("Native 3840x2160", creation.method)
        val full = File(creation.exportPath).readBytes()
        assertTrue(String(full, Charsets.ISO_8859_1).contains("tEXtComment\u0000AI-generated"))
        val chunk = String(full, Charsets.ISO_8859_1).indexOf("tEXt") - 4
        val length = 12 + java.nio.ByteBuffer.wrap(full, chunk, 4).int
        assertArrayEquals(File(creation.originalPath).readBytes(), full.copyOfRange(0, chunk) + full.copyOfRange(chunk + length, full.size))

        click("Export frame PNG \u00b7 1600 \u00d7 1200")
        awaitExport("-frame-small.png")
        node("Lanczos resize with light sharpening").assertExists()
        assertEquals(1600, BitmapFactory.decodeFile(model.extraPath).width)

        click("Export for e-ink \u00b7 1600 \u00d7 1200")
        awaitExport("-eink.png")
        node("OKLab serpentine Floyd-Steinberg, six colours").assertExists()
        val eink = model.extraPath!!
        val palette = setOf(0xFF000000, 0xFFFFFFFF, 0xFFC00000, 0xFFE0C000, 0xFF0030C0, 0xFF00A040).map { it.toInt() }
        assertTrue(palette.containsAll(colours(eink)))
        val copy = File(compose.activity.cacheDir, "picked.png")
        click("Save to device")
        val shadow = shadowOf(compose.activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(copy)))
        waitFor("Artwork saved.")
        assertArrayEquals(File(eink).readBytes(), copy.readBytes())

        click("Use full resolution PNG")
        node("Native 3840x2160").assertExists()
        click("Save to device")
        waitFor("Saved to Pictures/MastersStudio.")
        click("Share")
        val send = shadowOf(compose.activity.application).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java).toString().endsWith("-4k.png"))
    }

    @Test
    fun failedExportShowsItsMessageAndRetriesAndABadPaletteFallsBack() {
        val original = File(compose.activity.filesDir, "artworks/c1-original.png")
        runBlocking { model.dao.put(Creation("c1", "Harbour", "monet", "Prompt", "Frame", 1, original.path, ownerEmail = "studio-owner@mail.example")) }
        signIn("studio-owner@mail.example", "Owner-password-2026")
        tab("Gallery")
        waitFor("Claude Monet")
        click("Claude Monet")
        waitUntil { model.exportError != null }
        assertTrue(model.exportError!!, model.exportError!!.contains("No such file"))
        node(model.exportError!!).assertExists()
        original.parentFile!!.mkdirs()
        original.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3070B0.toInt()) }
            .compress(Bitmap.CompressFormat.PNG, 100, it) }
        click("Retry export")
        awaitExport("-4k.png")
        assertEquals("Lanczos resize with light sharpening", model.selected!!.method)
        assertEquals(3200, BitmapFactory.decodeFile(model.selected!!.exportPath).width)
        compose.activity.getSharedPreferences("eink-palette", Context.MODE_PRIVATE).edit().putString("rgb", "000000,FFFFFF,C00000,E0C000,0030C0").commit()
        click("Export for e-ink \u00b7 1600 \u00d7 1200")
        awaitExport("-eink.png")
        assertTrue(Dither.nominal.toSet().containsAll(colours(model.extraPath!!)))
    }
}
