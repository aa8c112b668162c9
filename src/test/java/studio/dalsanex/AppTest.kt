package studio.dalsanex

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import studio.dalsanex.stubs.RobolectricHost
import studio.dalsanex.ui.StudioViewModel

/** The running app: MainActivity under Robolectric with the host's stand-ins, and a few ways to use its screen. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
abstract class AppTest {
    @get:Rule(order = 0) val host = RobolectricHost()
    @get:Rule(order = 1) val compose = createAndroidComposeRule<MainActivity>()

    val model: StudioViewModel get() = ViewModelProvider(compose.activity)[StudioViewModel::class.java]

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring).performScrollTo()

    fun click(text: String) { node(text).performClick(); compose.waitForIdle() }

    fun type(label: String, value: String) { node(label).performTextReplacement(value) }

    fun waitFor(text: String, timeout: Long = 60_000) =
        compose.waitUntil(timeout) { compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun waitUntil(timeout: Long = 60_000, condition: () -> Boolean) = compose.waitUntil(timeout, condition)

    fun signIn(email: String, password: String, reply: String = "Signed in.") {
        click("Settings"); type("Account email", email); type("Account password", password); click("Sign in"); waitFor(reply)
    }
}
