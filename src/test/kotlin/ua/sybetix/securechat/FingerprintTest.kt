/*
 * Walks the fingerprint unlock setting through a full cycle with ShadowFingerprintPrompt
 * installed, where FingerprintSensorStandIn.nextScan decides whether the next scan passes. Turning
 * the setting on takes effect at the next PIN unlock. After that, the Відбиток button unlocks on a
 * good scan and leaves the app locked on a bad one. Turning the setting off removes the biometric
 * wrapper from LocalKeyVault and the button from the lock screen.
 */
package ua.sybetix.securechat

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
import ua.sybetix.securechat.stubs.FingerprintSensorStandIn
import ua.sybetix.securechat.stubs.ShadowFingerprintPrompt

@RunWith(AndroidJUnit4::class)
@Config(shadows = [ShadowFingerprintPrompt::class])
class FingerprintTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    @Test
    fun fingerprintEnrolsAtPinUnlockThenUnlocksUntilTurnedOff() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            val back = { it.get().onBackPressedDispatcher.onBackPressed() }
            compose.createPin()
            compose.click("Налаштування")
            compose.click("Розблокування відбитком")
            // The two back presses leave settings and then lock the app, so the next unlock is a
            // PIN unlock.
            back(); back()
            // This is set before the PIN is entered because enrolment runs a scan during that
            // unlock.
            FingerprintSensorStandIn.nextScan = true
            compose.unlock("1234")
            compose.waitForText("Біометрію увімкнено")
            back()
            FingerprintSensorStandIn.nextScan = false
            compose.click("Відбиток")
            // A failed scan only points the user to the PIN, and the lock state must stay set.
            compose.waitForText("Використайте PIN")
            assertEquals(true, AppLockState.isLocked)
            FingerprintSensorStandIn.nextScan = true
            compose.click("Відбиток")
            compose.waitForText("Розблоковано")
            compose.click("Налаштування")
            compose.click("Розблокування відбитком")
            assertFalse(LocalKeyVault(TestEnv.context).hasBiometricWrapper())
            back(); back()
            compose.waitForText("Розблокувати")
            assertEquals(0, compose.onAllNodesWithText("Відбиток").fetchSemanticsNodes().size)
        }
    }
}
