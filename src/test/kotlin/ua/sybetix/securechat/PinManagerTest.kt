/*
 * Tests the PIN lockout steps and the vault guard on stored data. After the fifth failure there is
 * a wait, and the eleventh failure asks for a wipe. Contacts, history and the security log can
 * only be read or written while LocalKeyVault is unlocked. Failures are forced by writing
 * PinManager.FAILED_ATTEMPTS into the profile preferences instead of typing many wrong PINs.
 */
package ua.sybetix.securechat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
class PinManagerTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    @Test
    fun fifthFailureRefusesEvenTheRightPinUntilTheWaitIsOver() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            it.get().onBackPressedDispatcher.onBackPressed()
            TestEnv.profile.edit().putInt(PinManager.FAILED_ATTEMPTS, 4).commit()
            // With 4 failures stored, 9999 is the fifth and starts a wait. Even the right PIN is
            // refused during that wait.
            for ((pin, answer) in listOf("9999" to "Невірний PIN (5/11)", "1234" to "Спробуйте пізніше")) {
                compose.unlock(pin)
                compose.waitForText(answer)
            }
            assertEquals(true, AppLockState.isLocked)
            // verify takes the current time as an argument. Thirty seconds later the same PIN is
            // accepted, so the wait ends within that time.
            assertEquals(PinResult.Accepted, PinManager(TestEnv.context).verify("1234".toCharArray(), System.currentTimeMillis() + 30_000))
        }
    }

    @Test
    fun theEleventhFailureAsksForTheWipeAndLocksEveryLaterTry() {
        val pins = PinManager(TestEnv.context)
        pins.configure("1234".toCharArray())
        TestEnv.profile.edit().putInt(PinManager.FAILED_ATTEMPTS, 10).commit()
        assertEquals(PinResult.WipeRequired, pins.verify("9999".toCharArray()))
        // Once WipeRequired is returned, even the right PIN gets Locked.
        assertTrue(pins.verify("1234".toCharArray()) is PinResult.Locked)
    }

    @Test
    fun contactsMessagesAndEventsPersistButReadOnlyWhileUnlocked() {
        val pins = PinManager(TestEnv.context)
        pins.configure("1234".toCharArray())
        val pairId = "a".repeat(32)
        PairingStore(TestEnv.context).add(pairId)
        MessageHistoryStore(TestEnv.context).append(pairId, "out", "hi")
        SecurityLog(TestEnv.context).add("contact", "added")
        val read = { Triple(PairingStore(TestEnv.context).contacts().map { it.pairId }, MessageHistoryStore(TestEnv.context).load(pairId).map { it.plaintext }, SecurityLog(TestEnv.context).recent().map { it.details }) }
        LocalKeyVault(TestEnv.context).lock()
        // While locked, all three reads return empty lists instead of failing, and append returns
        // false.
        assertEquals(Triple(emptyList<String>(), emptyList<String>(), emptyList<String>()), read())
        assertFalse(MessageHistoryStore(TestEnv.context).append(pairId, "out", "locked"))
        assertEquals(PinResult.Accepted, pins.verify("1234".toCharArray()))
        // A correct verify unlocks the vault again, and each stored item reads back.
        assertEquals(Triple(listOf(pairId), listOf("hi"), listOf("added")), read())
    }
}
