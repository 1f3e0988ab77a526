/*
 * Drives MainActivity under Robolectric through first start, locking and unlocking. It checks
 * three things: what the UI shows, the registration state, and the presence the test server
 * records for the device. Each test builds the activity with setup() inside use, so the controller
 * is closed when the block ends. setUp resets the shared TestEnv before every test. Lock reasons
 * appear as on-screen text, and unlocks go through the compose helpers.
 */
package ua.sybetix.securechat

import android.content.res.Configuration
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ua.sybetix.securechat.network.AuthApi

@RunWith(AndroidJUnit4::class)
class AppRootTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    /**
     * Reads the presence string the test server holds for this device. The first test polls it
     * with waitUntilTrue because it does not change at once.
     */
    private fun presence() = TestEnv.device().getString("presence")

    @Test
    fun firstStartCreatesPinRegistersAndShowsHome() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.waitForText("Підключено до сервера")
            compose.waitForText(TestEnv.server.hostPort)
            // A three-digit PIN is outside the 4–12 digit range named in the error, so creation
            // must be refused before the valid 1234 goes through.
            compose.type("Стійкий вхідний PIN", "123")
            compose.click("Створити PIN")
            compose.waitForText("PIN має містити 4–12 цифр")
            compose.type("Стійкий вхідний PIN", "1234")
            compose.click("Створити PIN")
            compose.waitForText("Додати контакт")
            assertTrue(RegistrationCoordinator(TestEnv.context) { AuthApi(TestEnv.http) }.isRegistered())
            // Presence reads offline right after registration and changes to background only once
            // the activity is paused, so the two waits must stay in this order.
            compose.waitUntilTrue { presence() == "offline" }
            it.pause()
            compose.waitUntilTrue { presence() == "background" }
        }
    }

    @Test
    fun backLocksAndOnlyTheRightPinUnlocks() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            it.get().onBackPressedDispatcher.onBackPressed()
            compose.waitForText("Заблоковано: кнопка Назад")
            compose.unlock("9999")
            // The counter reads 1/11 after one wrong try. The panic tests show that the eleventh
            // wrong try wipes the app.
            compose.waitForText("Невірний PIN (1/11)")
            compose.unlock("1234")
            compose.waitForText("Додати контакт")
        }
    }

    @Test
    fun rotationAndTwoMinutesInTheBackgroundLock() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.createPin()
            it.configurationChange(Configuration(it.get().resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE })
            compose.waitForText("Заблоковано: поворот екрана")
            compose.unlock("1234")
            compose.waitForText("Додати контакт")
            it.pause()
            TestEnv.profile.edit()
                .putLong(PinManager.BACKGROUNDED_AT, System.currentTimeMillis() - 121_000).commit()
            it.resume()
            compose.waitForText("Розблокувати")
            assertEquals(true, AppLockState.isLocked)
        }
    }
}
