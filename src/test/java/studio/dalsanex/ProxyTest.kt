package studio.dalsanex

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.test.onNodeWithText
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProxyTest : AppTest() {
    private val owner = "studio-owner@mail.example"


    @Test
    fun temporaryPasswordIsChangedThenTheAccountSignsInAgainAndOut() {
        // The third argument is the message expected after signing in with a temporary password,
        // which asks for a change.
        signIn("painter@studio.example", "Temporary-pass-1", "Please change your temporary password below.")
        type("Current password", "Temporary-pass-1")
        type("New password, 12 to 128 characters", "Brushes-and-oils-1")
        type("Confirm new password", "Brushes-and-oils-2")
        click("Change account password")
        // A confirmation that differs from the new password is refused with its own message.
        waitFor("The new passwords do not match.")
        type("Current password", "Temporary-pass-1")
        type("New password, 12 to 128 characters", "Brushes-and-oils-1")
        type("Confirm new password", "Brushes-and-oils-1")
        click("Change account password")
        waitFor("Password changed. Please sign in again.")
        // A successful change signs the account out, so the email field shows again.
        node("Account email").assertExists()
        signIn("painter@studio.example", "Brushes-and-oils-1")
        // After the change the painter account starts with two paintings allowed.
        waitFor("Paintings left: 2")
        click("Sign out")
        waitFor("Signed out.")
        node("Account email").assertExists()
    }

    @Test
    fun sceneIsPaintedWithAPreviewStoredAndCountedUntilTheQuotaRunsOut() {
        generate("A harbour at dusk")
        // Generating before sign-in is refused and moves the app to the Settings page.
        waitFor("Please sign in and change any temporary password in Settings.")
        assertEquals("Settings", model.page)
        signIn("painter@studio.example", "Temporary-pass-1", "Please change your temporary password below.")
        type("Current password", "Temporary-pass-1")
        type("New password, 12 to 128 characters", "Brushes-and-oils-1")
        type("Confirm new password", "Brushes-and-oils-1")
        click("Change account password")
        waitFor("Password changed.")
        signIn("painter@studio.example", "Brushes-and-oils-1")
        generate("A harbour at dusk")
        waitUntil { model.previewPath != null }
        // The preview is a real file on disk while the painting is still on its way.
        assertTrue(File(model.previewPath!!).exists())
        awaitResult()
        val creation = model.selected!!
        assertEquals("painter@studio.example", creation.ownerEmail)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(creation.originalPath, bounds)
        // Only the bounds are decoded. Frame paintings are 3840 by 2160.
        assertEquals(3840 to 2160, bounds.outWidth to bounds.outHeight)
        node("AI-generated").assertExists()
        tab("Create")
        // Each finished painting lowers the count by one: 2, then 1, then 0. At 0 the next request
        // is refused with the allowance message.
        waitFor("Paintings left: 1")
        tab("Gallery")
        waitFor("Claude Monet")
        generate("A harbour at dawn")
        awaitResult()
        tab("Create")
        waitFor("Paintings left: 0")
        generate("A harbour at noon")
        waitFor("Your studio allowance has been used up.")
        tab("Settings")
        click("Sign out")
        waitFor("Signed out.")
        signIn(owner, "Owner-password-2026")
        tab("Gallery")
        // The owner's gallery is empty because the painter's creations belong to the painter's
        // email.
        waitFor("No paintings yet.")
    }

    @Test
    fun photoIsRepaintedWithItsFaithfulness() {
        signIn(owner, "Owner-password-2026")
        tab("Home")
        click("Repaint a photo")
        val photo = File(compose.activity.cacheDir, "red.jpg")
        // A 400 by 300 picture filled with 0xFFD02020, saved as JPEG at quality 95.
        photo.outputStream().use { Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFD02020.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 95, it) }
        click("Choose photo")
        val shadow = shadowOf(compose.activity)
        // The picker's result carries the photo as a file URI in the Intent's data.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        compose.waitForIdle()
        // The faithfulness control appears only once a photo is chosen.
        compose.onNodeWithText("Faithfulness", substring = true).assertExists()
        // Faithfulness is set straight on the model to its top value so the painting keeps the
        // photo's red.
        model.faithful = 1f
        click("Generate")
        awaitResult()
        val painted = BitmapFactory.decodeFile(model.selected!!.originalPath)
        val centre = painted.getPixel(painted.width / 2, painted.height / 2)
        // The centre must stay strongly red: red above 180 and green below 70. The source has red
        // 208 and green 32.
        assertTrue(Integer.toHexString(centre), (centre shr 16 and 255) > 180 && (centre shr 8 and 255) < 70)
        // The chosen photo is kept as the creation's sourcePhotoPath file.
        assertTrue(File(model.selected!!.sourcePhotoPath).exists())
    }

    @Test
    fun moodBecomesASceneThenAPainting() {
        signIn(owner, "Owner-password-2026")
        paintMood("Quiet joy")
        assertEquals("Mood", model.selected!!.mode)
        tab("Create")
        // The owner account shows an unlimited allowance rather than a count.
        waitFor("Unlimited paintings")
    }

    @Test
    fun adminManagesAccountsOnTheWeb() {
        signIn(owner, "Owner-password-2026")
        click("Manage accounts on the web")
        val opened = shadowOf(compose.activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Account management opens the proxy address itself in a viewer app.
        assertEquals("https://localhost", opened.dataString)
    }
}
