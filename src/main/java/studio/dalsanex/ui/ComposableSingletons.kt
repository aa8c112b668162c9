/*
 * Holds the app's fixed on-screen wording as ready-made Compose lambdas that callers pass into
 * content slots. Each property is created once, when the object is first accessed, so every caller
 * gets the same lambda instance on every recomposition. There are two lambda shapes. Plain `() ->
 * Unit` lambdas suit general slots such as field labels. `RowScope.() -> Unit` lambdas match
 * Row-based slots, like the content of Material 3 buttons. The object holds no state beyond these
 * immutable values, and nothing needs calling in any order.
 */
package studio.dalsanex.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Being `internal`, these lambdas can be used only inside this module.
 */
internal object ComposableSingletons {
    /**
     * This is the one plain lambda here that sets its own padding (10 dp on every side) and a
     * small 11 sp font size, so its look does not depend on the caller's modifier.
     */
    val caption: @Composable () -> Unit = {
        Text(
            text = "Claude Monet, public domain sample",
            modifier = Modifier.padding(10.dp),
            fontSize = 11.sp
        )
    }

    /**
     * The `RowScope` receiver means this lambda only fits slots that supply a row scope, such as
     * button content. It cannot be passed where a plain `() -> Unit` is expected.
     */
    val backToArtistsLabel: @Composable RowScope.() -> Unit = {
        Text("Back to artists")
    }

    val createInStyleLabel: @Composable RowScope.() -> Unit = {
        Text("Create in this style")
    }

    val choosePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Choose photo")
    }

    val takePhotoLabel: @Composable RowScope.() -> Unit = {
        Text("Take photo")
    }

    val moodHeading: @Composable () -> Unit = {
        Text("Your mood")
    }

    val imagineSceneLabel: @Composable RowScope.() -> Unit = {
        Text("Imagine a scene")
    }

    val sceneDescription: @Composable () -> Unit = {
        Text("A quiet Singapore shophouse at first light, rain still on the pavement...")
    }

    /**
     * `Ink` is resolved from this package. Padding of 12 dp horizontal and 7 dp vertical sets the
     * label's inner spacing at a fixed 12 sp font size.
     */
    val aiGeneratedLabel: @Composable () -> Unit = {
        Text(
            "AI-generated",
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 7.dp),
            color = Ink,
            fontSize = 12.sp
        )
    }

    val retryExportLabel: @Composable RowScope.() -> Unit = {
        Text("Retry export")
    }

    val saveToDeviceLabel: @Composable RowScope.() -> Unit = {
        Text("Save to device")
    }

    val shareLabel: @Composable RowScope.() -> Unit = {
        Text("Share")
    }

    val regenerateLabel: @Composable RowScope.() -> Unit = {
        Text("Regenerate")
    }

    val tryAnotherArtistLabel: @Composable RowScope.() -> Unit = {
        Text("Try another artist")
    }

    /**
     * The escapes render a middle dot and a multiplication sign, giving the label "Export for
     * e-ink · 1600 × 1200".
     */
    val exportEinkLabel: @Composable RowScope.() -> Unit = {
        Text("Export for e-ink \u00b7 1600 \u00d7 1200")
    }

    val fullResolutionPngLabel: @Composable RowScope.() -> Unit = {
        Text("Use full resolution PNG")
    }

    val exportFramePngLabel: @Composable RowScope.() -> Unit = {
        Text("Export frame PNG \u00b7 1600 \u00d7 1200")
    }

    val accountEmailLabel: @Composable () -> Unit = {
        Text("Account email")
    }

    val accountPasswordLabel: @Composable () -> Unit = {
        Text("Account password")
    }

    val currentPasswordLabel: @Composable () -> Unit = {
        Text("Current password")
    }

    /**
     * This is only display text. Nothing in this object checks the 12 to 128 character range it
     * states.
     */
    val newPasswordHint: @Composable () -> Unit = {
        Text("New password, 12 to 128 characters")
    }

    val confirmPasswordLabel: @Composable () -> Unit = {
        Text("Confirm new password")
    }

    val changePasswordLabel: @Composable RowScope.() -> Unit = {
        Text("Change account password")
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        Text("Sign out")
    }

    val manageAccountsLabel: @Composable RowScope.() -> Unit = {
        Text("Manage accounts on the web")
    }

    val proxyAddressLabel: @Composable () -> Unit = {
        Text("Studio proxy HTTPS address")
    }

    val newApiKeyHint: @Composable () -> Unit = {
        Text("New API key, leave blank to keep saved key")
    }

    val removeSavedKeyLabel: @Composable RowScope.() -> Unit = {
        Text("Remove saved key")
    }

    val paletteHint: @Composable () -> Unit = {
        Text("E-ink palette: six RGB hex values")
    }

    /**
     * The colour order listed here is only wording. This object does not map it to any palette
     * values.
     */
    val paletteDetail: @Composable () -> Unit = {
        Text("Black, white, red, yellow, blue, green. Adjust to your panel.")
    }

    val saveSettingsLabel: @Composable RowScope.() -> Unit = {
        Text("Save settings")
    }

    val licencesLabel: @Composable RowScope.() -> Unit = {
        Text("Licences and credits")
    }

    val closeLabel: @Composable RowScope.() -> Unit = {
        Text("Close")
    }

    val licencesHeading: @Composable () -> Unit = {
        Text("Licences and credits")
    }
}
