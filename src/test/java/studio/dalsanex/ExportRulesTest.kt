package studio.dalsanex

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.ByteArrayOutputStream
import kotlin.random.Random
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import studio.dalsanex.export.Dither
import studio.dalsanex.export.ExportWorker
import studio.dalsanex.export.PngMetadata

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExportRulesTest {
    @Test
    fun labelLandsBeforeIendAndThePngStillReads() {
        val png = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val labelled = PngMetadata.label(png)
        val text = String(labelled, Charsets.ISO_8859_1)
        assertTrue(text.indexOf("tEXtComment\u0000AI-generated") in 0 until text.indexOf("IEND"))
        assertNotNull(BitmapFactory.decodeByteArray(labelled, 0, labelled.size))
        assertTrue(runCatching { PngMetadata.label(ByteArray(40)) }.isFailure)
    }

    @Test
    fun ditherUsesOnlyThePaletteAndReportsProgressToTheEnd() {
        val input = IntArray(40 * 30) { Random(it).nextInt() or (255 shl 24) }
        val progress = mutableListOf<Int>()
        val output = Dither.apply(input, 40, 30) { progress += it }
        assertTrue(Dither.nominal.toSet().containsAll(output.toSet()))
        assertEquals(100, progress.last())
    }

    @Test
    fun lanczosCropCropsEvenlyToTheTarget() {
        // 40x40 with red bands of 10 rows at the top and bottom: a 2:1 target keeps the middle 20 rows only.
        val source = Bitmap.createBitmap(IntArray(1600) { if (it / 40 in 10 until 30) 0xFF20A040.toInt() else 0xFFD02020.toInt() }, 40, 40, Bitmap.Config.ARGB_8888)
        val out = ExportWorker.lanczosCrop(source, 16, 8)
        assertEquals(16 to 8, out.width to out.height)
        val pixels = IntArray(128).also { out.getPixels(it, 0, 16, 0, 0, 16, 8) }
        assertTrue(pixels.all { (it shr 8 and 255) > (it shr 16 and 255) + 100 })
        // Two white columns in every four, shrunk to a quarter: filtered, they average to grey.
        val stripes = Bitmap.createBitmap(IntArray(1600) { if (it % 4 in 1..2) -1 else 0xFF000000.toInt() }, 40, 40, Bitmap.Config.ARGB_8888)
        val grey = IntArray(100).also { ExportWorker.lanczosCrop(stripes, 10, 10).getPixels(it, 0, 10, 0, 0, 10, 10) }
        assertTrue(grey.all { (it and 255) in 96..160 })
    }
}
