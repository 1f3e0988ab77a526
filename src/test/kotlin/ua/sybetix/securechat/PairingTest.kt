/*
 * Covers contact pairing through one-time codes in both directions. It also covers the refusals
 * for own, unknown, used, cancelled and expired codes, and the home list actions rename and
 * unlink. Codes come either from the UI or from a Peer's api. contacts() reads pair ids straight
 * from PairingStore, so the stored state can be compared with what the UI shows. Server-side state
 * is checked through the test server's snapshot.
 */
package ua.sybetix.securechat

import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric

@RunWith(AndroidJUnit4::class)
class PairingTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    private fun newCode(): String {
        compose.click("Створити код")
        compose.waitForText("Код створено. Він діє 5 хвилин.")
        // Finds the code on screen as the first text made of exactly eight capital letters or
        // digits.
        val code = SemanticsMatcher("code") { n -> n.config.getOrNull(Text)?.any { Regex("[A-Z0-9]{8}").matches(it.text) } == true }
        return compose.onAllNodes(code).onFirst().fetchSemanticsNode().config[Text].first().text
    }

    private fun contacts() = PairingStore(TestEnv.context).contacts().map { it.pairId }.toSet()

    @Test
    fun codesMadeHereAndThereAddContactsOnBothSides() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            val b = Peer().register()
            compose.click("Додати контакт")
            // The peer claims the code made here, so the app must learn of the new contact without
            // any further input.
            b.api.claimCode(b.jwt, newCode())
            compose.waitForText("Співрозмовника додано")
            // A newly added peer that has not connected is shown as not online.
            compose.waitForText("не в мережі")
            assertEquals(setOf(b.pair().pairId), contacts())
            val c = Peer().register()
            val code = c.api.createCode(c.jwt).code
            compose.click("Додати контакт")
            compose.enterCode(code)
            assertEquals(setOf(b.pair().pairId, c.pair().pairId), contacts())
            compose.click("Додати контакт")
            // Reusing a code already claimed above must fail with the same message an unknown code
            // gets.
            compose.enterCode(code, "Код недійсний або вже використаний")
        }
    }

    @Test
    fun ownWrongCancelledAndExpiredCodesAreRefused() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            compose.click("Додати контакт")
            // Claiming a code made on this same device is refused with its own message.
            compose.enterCode(newCode(), "Це той самий пристрій. Використайте інший телефон або окремий емулятор.")
            compose.enterCode("ZZZZ0000", "Код недійсний або вже використаний")
            compose.click("Скасувати код")
            compose.waitForText("Код скасовано")
            val seconds = TestEnv.server.codeSeconds
            // While this is 1, new codes expire after a second. The old value is restored in
            // finally so a failure here does not leave it changed.
            TestEnv.server.codeSeconds = 1
            try { newCode() } finally { TestEnv.server.codeSeconds = seconds }
            compose.waitForText("Термін дії коду завершився")
            assertEquals(emptySet<String>(), contacts())
        }
    }

    @Test
    fun homeListsOpensRenamesAndRevokesContacts() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            val b = Peer().register()
            val pair = compose.pairWith(b)
            b.connect(pair)
            b.next("auth_ok")
            b.send(pair, "Привіт")
            // Waits until the server holds nothing for this pair, which shows the app took the
            // message, before opening the chat.
            compose.waitUntilTrue { TestEnv.server.snapshot().getJSONObject("held").optJSONArray(pair.pairId)?.length() == 0 }
            compose.click("Співрозмовник")
            compose.waitForText("Привіт")
            compose.click("←")
            compose.click("Перейменувати")
            compose.type("Ім’я", "Оля")
            compose.click("Зберегти")
            compose.waitForText("Оля")
            // A profile name sent by the peer must not replace the name set locally; the assertion
            // below shows Оля stays.
            b.send(pair, "${PROFILE_NAME_PREFIX}Богдан")
            // Background presence is shown in the list as згорнуто.
            b.api.setPresence(b.jwt, "background")
            compose.waitForText("згорнуто")
            assertEquals("Оля", PairingStore(TestEnv.context).contacts().single().displayName)
            assertTrue(SecurityLog(TestEnv.context).recent().any { it.details == "Контакт перейменовано" })
            compose.click("Відв’язати")
            compose.waitForText("Контактів ще немає")
            // Unlinking closes the peer's connection with code 4003. It also removes the pair from
            // the server, from the peer's pair list and from local history.
            assertEquals(4003, b.next("closed").getInt("code"))
            assertFalse(TestEnv.server.snapshot().getJSONObject("pairs").has(pair.pairId))
            assertEquals(emptyList<Any>(), b.api.listPairs(b.jwt) + MessageHistoryStore(TestEnv.context).load(pair.pairId))
        }
    }
}
