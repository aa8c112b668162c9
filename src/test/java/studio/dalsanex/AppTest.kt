package studio.dalsanex

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.compose.runtime.snapshotFlow
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import org.junit.Before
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

    /** Every message the app has put up; a snackbar can come and go within one idle wait. */
    val messages = mutableListOf<String>()

    @Before
    fun recordMessages() {
        compose.activity.lifecycleScope.launch { snapshotFlow { model.message }.filterNotNull().collect { messages += it } }
    }

    fun node(text: String, substring: Boolean = false): SemanticsNodeInteraction =
        compose.onNodeWithText(text, substring).performScrollTo()

    /** Runs the control's click action, so a snackbar over it doesn't take the touch. */
    fun click(text: String) { node(text).performSemanticsAction(SemanticsActions.OnClick); compose.waitForIdle() }

    /** A page of the bottom bar. */
    fun tab(name: String) {
        compose.onNode(hasText(name) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).performClick()
        compose.waitForIdle()
    }

    fun type(label: String, value: String) { node(label).performTextReplacement(value) }

    fun waitFor(text: String, timeout: Long = 60_000) = waitUntil(timeout) {
        messages.any { text in it } || compose.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Lets the main looper run the app's coroutines between checks (compose's waitUntil only sleeps under Robolectric). */
    fun waitUntil(timeout: Long = 60_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeout
        while (true) {
            compose.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "Timed out; messages: $messages" }
            Thread.sleep(20)
        }
    }

    /** Types the scene into the Create page's last text field and starts a generation. */
    fun generate(scene: String) {
        tab("Create")
        compose.onAllNodes(hasSetTextAction()).onLast().performTextReplacement(scene)
        click("Generate")
    }

    fun awaitResult() = waitUntil(120_000) { model.page == "Result" && !model.busy }

    /** From Home: the mood becomes a scene, which is then painted. */
    fun paintMood(mood: String) {
        tab("Home")
        click("Start from a mood")
        type("Your mood", mood)
        click("Imagine a scene")
        waitUntil { model.text.contains(mood, ignoreCase = true) }
        click("Generate")
        awaitResult()
    }

    fun signIn(email: String, password: String, reply: String = "Signed in.") {
        tab("Settings"); type("Account email", email); type("Account password", password); click("Sign in"); waitFor(reply)
    }
}
