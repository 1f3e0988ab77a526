/*
 * Checks both ways to wipe the app: a panic PIN and the eleventh wrong PIN. wipeWith sets up a
 * paired contact, a stored message and a name, then locks with Back and enters the given PIN.
 * Afterwards it requires that all of these are empty or gone: the peer's pairs, local contacts and
 * history, the profile name, the Android keystore identity key and the registration.
 */
package ua.sybetix.securechat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.KeyStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ua.sybetix.securechat.network.AuthApi

@RunWith(AndroidJUnit4::class)
class PanicTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    /** Pairs, keeps a message and a name, locks and enters [pin] after [prepare]; checks what the wipe leaves. */
    private fun wipeWith(pin: String, prepare: () -> Unit) = Robolectric.buildActivity(MainActivity::class.java).setup().use {
        compose.createPin()
        val (peer, pair) = compose.pairWithNewPeer()
        val pairId = pair.pairId
        MessageHistoryStore(TestEnv.context).append(pairId, "out", "hi")
        ProfileStore(TestEnv.context).setName("Olena")
        prepare()
        it.get().onBackPressedDispatcher.onBackPressed()
        compose.unlock(pin)
        compose.waitForText("Контактів ще немає", 60)
        assertEquals(emptyList<Any>(), peer.api.listPairs(peer.jwt))
        assertEquals(emptyList<Any>(), PairingStore(TestEnv.context).contacts() + MessageHistoryStore(TestEnv.context).load(pairId))
        assertEquals("", ProfileStore(TestEnv.context).name())
        assertFalse(KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.containsAlias("securechat.identity.p256"))
        assertFalse(RegistrationCoordinator(TestEnv.context) { AuthApi(TestEnv.http) }.isRegistered())
    }

    @Test
    fun panicPinWipesEverythingAndBecomesTheOnlyPin() {
        // The panic PIN is set before locking, so entering 0000 at the lock screen triggers the
        // wipe.
        wipeWith("0000") { PinManager(TestEnv.context).configurePanic("0000".toCharArray()) }
        val pins = PinManager(TestEnv.context)
        // After the wipe the panic PIN is gone and 0000 is the normal PIN: it is accepted after
        // the vault is locked.
        assertFalse(pins.hasPanicPin())
        LocalKeyVault(TestEnv.context).lock()
        assertEquals(PinResult.Accepted, pins.verify("0000".toCharArray()))
    }

    @Test
    fun eleventhWrongPinWipesEverythingAndTheNextStartAsksForANewPin() {
        wipeWith("9999") {
            // Ten stored failures make 9999 the eleventh wrong PIN, which wipes.
            TestEnv.profile.edit().putInt(PinManager.FAILED_ATTEMPTS, 10).commit()
        }
        // A new start after the wipe asks to create a PIN again, and the contact list stays empty.
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            assertEquals(emptyList<Contact>(), PairingStore(TestEnv.context).contacts())
        }
    }
}
