/*
 * Runs one full conversation between the app and a peer through the test server. It covers sending
 * with single and double ticks and a pending mark, and what the server holds. It also covers
 * receiving plain, tampered and profile-name messages, reopening history, and the safety number
 * screen. The peer decrypts what the app sends, and its acks drive the tick changes the test waits
 * for.
 */
package ua.sybetix.securechat

import android.util.Base64
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import ua.sybetix.securechat.crypto.SafetyNumber

/** A tall screen, so every message fits: under the test clock the scroll to a new message stops short. */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "h900dp")
class ChatTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    private fun send(text: String) {
        compose.type("Безпечне повідомлення", text)
        compose.click("Надіслати")
    }

    /**
     * Matches by substring, so "✓" also finds "✓✓". For that reason the negative check uses the
     * longer string.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun encryptedMessagesBothWaysWithTicksHistorySafetyNumberAndName() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            val b = Peer().register()
            val pair = compose.pairWith(b)
            compose.click("Співрозмовник")
            compose.waitForText("Захищене з’єднання встановлено")
            send("Привіт, Б")
            compose.waitForText("✓")
            assertFalse(shown("✓✓"))
            val held = TestEnv.server.snapshot().getJSONObject("held").getJSONArray(pair.pairId)
            // The held frame carries exactly these six fields. The next line also checks that the
            // plaintext appears nowhere in the server snapshot.
            assertEquals(setOf("type", "msg_id", "eph_pub", "nonce", "ciphertext", "sig"), held.getJSONObject(0).keys().asSequence().toSet())
            assertFalse(TestEnv.server.snapshot().toString().contains("Привіт"))
            b.connect(pair)
            val first = b.next("msg")
            assertEquals("Привіт, Б", b.read(pair, first))
            b.ack(first)
            // After sending, one tick shows; the second appears only after the peer's ack.
            compose.waitForText("✓✓")
            send("Друге")
            // With the peer connected, a new message shows ◷ until the peer's ack arrives, and the
            // wait below checks that the mark goes away.
            compose.waitForText("◷")
            assertEquals("Друге", b.read(pair, b.next("msg").also { b.ack(it) }))
            compose.waitUntilTrue { !shown("◷") }
            b.send(pair, "Відповідь")
            compose.waitForText("Відповідь")
            b.send(pair, "Підробка", tamper = true)
            compose.waitForText("Неможливо перевірити повідомлення")
            // A message starting with PROFILE_NAME_PREFIX renames the contact, which the back step
            // then finds by that name.
            b.send(pair, "${PROFILE_NAME_PREFIX}Богдан")
            compose.waitForText("Богдан")
            compose.click("←")
            compose.click("Богдан")
            compose.waitForText("Привіт, Б")
            compose.waitForText("Відповідь")
            // The tampered message left only the warning, not its text, in the reopened history.
            assertFalse(shown("Підробка"))
            compose.click("⋮")
            compose.click("Код безпеки")
            // The shown code must equal SafetyNumber.compute over the peer's identity key and the
            // identity key from the pair record, decoded from Base64.
            compose.waitForText(SafetyNumber.compute(b.identityKey, Base64.decode(pair.identityPublicKey, Base64.NO_WRAP)))
        }
    }
}
