// The start: runs the real MainActivity under Robolectric (the app's host here) against the
// stand-in server, prints the texts on the screen and saves its picture as target/screen.png.
// With -Dsecurechat.server=host:port it joins a stand-in server already running (see README);
// otherwise it starts one in this process. -Dsecurechat.steps runs steps first, separated by ';':
// "type <field label>=<text>", "click <text>", "wait <seconds>", "show" (prints the texts).
package ua.sybetix.securechat.start

import android.graphics.Bitmap
import android.os.Looper
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import java.time.Duration
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import ua.sybetix.securechat.MainActivity
import ua.sybetix.securechat.stubs.AndroidKeyStoreStandIn
import ua.sybetix.securechat.stubs.ShadowFingerprintPrompt
import ua.sybetix.securechat.stubs.StandInServer

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFingerprintPrompt::class])
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun start() {
        AndroidKeyStoreStandIn.install()
        if (System.getProperty("securechat.server") == null) {
            System.setProperty("securechat.server", StandInServer().start().hostPort)
        }
        StandInServer.trustIt()
        ActivityScenario.launch(MainActivity::class.java).use {
            wait(3)
            System.getProperty("securechat.steps").orEmpty().split(';').map(String::trim).filter(String::isNotEmpty).forEach(::step)
            show()
            val shot = compose.onAllNodes(isRoot()).onFirst().captureToImage().asAndroidBitmap()
            File("target").mkdirs()
            File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Picture: target/screen.png")
        }
    }

    private fun step(step: String) {
        println("> $step")
        val (verb, arg) = (step.split(' ', limit = 2) + "").let { it[0] to it[1] }
        when (verb) {
            // A field is found by its label, or else the first field on the screen takes the text.
            "type" -> listOf(hasSetTextAction() and hasText(arg.substringBefore('=')), hasSetTextAction())
                .map { compose.onAllNodes(it) }.first { it.fetchSemanticsNodes().isNotEmpty() }.onFirst().performTextInput(arg.substringAfter('='))
            "click" -> compose.onAllNodes(hasText(arg) and hasClickAction()).onFirst().apply { runCatching { performScrollTo() } }.performSemanticsAction(SemanticsActions.OnClick)
            "wait" -> wait(arg.toInt())
            "show" -> show()
            else -> error("Unknown step: $step")
        }
        wait(1)
    }

    // Real time for the app's threads, and the same time for its effects' clock and main looper.
    private fun wait(seconds: Int) = repeat(seconds * 10) {
        Thread.sleep(100)
        compose.mainClock.advanceTimeBy(100)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }

    private fun show() {
        println("--- screen ---")
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
        println("--------------")
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text?.takeIf(String::isNotEmpty)) +
            node.children.flatMap(::texts)
}
