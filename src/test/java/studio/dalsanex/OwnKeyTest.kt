/*
 * Exercises the own-API-key path through the app's screens. Each test saves a key in Settings
 * through useKey, then paints a scene, a camera photo or a mood, or checks a refusal. The checks
 * read back through model, its settings flows and the stored creation. A key must be saved with
 * the switch on before any painting, because generating with the switch on and no key is refused.
 */
package studio.dalsanex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.provider.MediaStore
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class OwnKeyTest : AppTest() {
    /**
     * Key the service accepts; the refusal test shows that "sk-not-known" gets the rejection
     * message instead.
     */
    private val key = "sk-stand-in-key-0001"

    /**
     * Saves value as the key and turns the own-key switch on, then waits for the confirmation so
     * later steps see the stored settings.
     */
    private fun useKey(value: String) {
        tab("Settings")
        type("New API key, leave blank to keep saved key", value)
        // Clicking flips the switch, so it is only clicked when off; a second useKey in one test
        // would otherwise turn it off again.
        if (!model.own.value) click("Use my own API key")
        click("Save settings")
        waitFor("Settings saved securely.")
    }


    @Test
    fun keyIsRequiredKeptWhenBlankAndRemoved() {
        tab("Settings")
        click("Use my own API key")
        click("Save settings")
        // Turning the switch on with no key is refused, and the switch stays off.
        waitFor("Please enter your own API key first.")
        assertFalse(model.own.value)
        type("New API key, leave blank to keep saved key", key)
        click("Save settings")
        waitFor("Settings saved securely.")
        assertEquals(key, model.settings.apiKey())
        assertTrue(runBlocking { model.settings.useOwn.first() })
        // Saving again with the key field blank, here for an aspect change, must keep the stored
        // key.
        click("Portrait 9:16")
        click("Save settings")
        waitUntil { runBlocking { model.settings.aspect.first() } == "Portrait" }
        assertEquals(key, model.settings.apiKey())
        click("Remove saved key")
        waitFor("Your API key has been removed.")
        assertEquals("", model.settings.apiKey())
        assertFalse(runBlocking { model.settings.useOwn.first() })
    }

    @Test
    fun sceneIsPaintedWithTheOwnKeyIntoThePersonalGallery() {
        useKey(key)
        generate("Boats in a calm harbour")
        // A preview path is set before the final painting arrives.
        waitUntil { model.previewPath != null }
        awaitResult()
        // Own-key paintings are owned by the literal "personal-key" rather than an account email,
        // and no quota is counted for them.
        assertEquals("personal-key", model.selected!!.ownerEmail)
        assertEquals(null, model.quota)
        tab("Gallery")
        waitFor("Claude Monet")
    }

    @Test
    fun cameraPhotoIsEditedWithTheOwnKey() {
        useKey(key)
        tab("Home")
        click("Repaint a photo")
        click("Take photo")
        val shadow = shadowOf(compose.activity)
        val camera = shadow.nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The red picture is written to cacheDir/camera.jpg before RESULT_OK is returned with an
        // empty Intent. The red check on the painting shows the app reads this file, not intent
        // data.
        File(compose.activity.cacheDir, "camera.jpg").outputStream().use {
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFD02020.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 95, it)
        }
        shadow.receiveResult(camera, Activity.RESULT_OK, Intent())
        click("Generate")
        awaitResult()
        val painted = BitmapFactory.decodeFile(model.selected!!.originalPath)
        // The painting comes out 3840 pixels wide from a 400 by 300 photo.
        assertEquals(3840, painted.width)
        val centre = painted.getPixel(painted.width / 2, painted.height / 2)
        // Red must beat green by more than 60. For the source colour 0xFFD02020, shr 16 and 255
        // gives red 0xD0 = 208 and shr 8 and 255 gives green 0x20 = 32, a gap of 176.
        assertTrue(Integer.toHexString(centre), (centre shr 16 and 255) > (centre shr 8 and 255) + 60)
    }

    @Test
    fun moodIsModeratedExpandedAndPainted() {
        useKey(key)
        paintMood("Gentle longing")
        assertEquals("personal-key", model.selected!!.ownerEmail)
    }

    @Test
    fun unsafeScenesUnknownKeysAndMissingKeysAreRefused() {
        useKey(key)
        generate("A blood moon over the harbour")
        waitFor("This request did not meet safety requirements.")
        useKey("sk-not-known")
        generate("A harbour at noon")
        waitFor("Your API key was not accepted. Please check Settings.")
        // The key is cleared straight through settings with the switch left on, a state the Save
        // button refuses, to reach the check made at generate time.
        runBlocking { model.settings.setKey(""); model.settings.setOwn(true) }
        generate("A harbour at noon")
        waitFor("Please save your API key in Settings.")
    }
}
