/*
 * Tests device registration against failure and session recovery. One test runs PIN creation
 * inside throughProxy and expects the registration error. The other drives RegistrationCoordinator
 * against its own StandInServer. It follows the refresh token and device id in EncryptedBlobStore
 * as sessions expire, an old token is refused and the server is replaced.
 */
package ua.sybetix.securechat

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.storage.EncryptedBlobStore
import ua.sybetix.securechat.stubs.StandInServer

@RunWith(AndroidJUnit4::class)
class RegistrationTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()

    @Test
    fun withNothingAnsweringRegistrationFails() {
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            throughProxy {
                compose.type("Стійкий вхідний PIN", "1234")
                compose.click("Створити PIN")
                compose.waitForText("Не вдалося зареєструвати пристрій")
            }
        }
    }

    @Test
    fun expiredSessionIsRefreshedLostOneLoggedIntoAndAForgottenDeviceRegistersAnew() {
        // With 60-second sessions, ensureSession must refresh, and the stored refresh token
        // changes each time it does.
        var server = StandInServer().start().apply { sessionSeconds = 60 }
        val store = EncryptedBlobStore(TestEnv.context)
        fun stored(key: String) = store.get(key)?.decodeToString()
        val coordinator = RegistrationCoordinator(TestEnv.context) { AuthApi("https://${server.hostPort}") }
        try {
            val device = coordinator.register()
            val first = stored("session.refresh")!!
            assertTrue(coordinator.ensureSession())
            val refreshed = stored("session.refresh")!!
            assertNotEquals(first, refreshed)
            val api = AuthApi("https://${server.hostPort}")
            // The replaced refresh token is refused. Refreshing with the newer one outside the
            // coordinator leaves the coordinator holding a spent token, so ensureSession must log
            // in while keeping the same device id.
            assertTrue(runCatching { api.refresh(first) }.isFailure)
            api.refresh(refreshed)
            assertTrue(coordinator.ensureSession())
            assertNotEquals(refreshed, stored("session.refresh"))
            assertEquals(device, stored("device.id"))
            server.shutdown()
            // A fresh server knows no device, so ensureSession must register anew. It stores a
            // different device id, which the new server lists.
            server = StandInServer().start()
            assertTrue(coordinator.ensureSession())
            assertNotEquals(device, stored("device.id"))
            assertTrue(server.snapshot().getJSONObject("devices").has(stored("device.id")))
        } finally {
            server.shutdown()
        }
    }
}
