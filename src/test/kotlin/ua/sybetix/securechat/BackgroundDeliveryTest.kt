/*
 * Checks what MessageSyncService does while no activity is in front. It receives a peer's
 * messages, stores them, and posts notifications whose wording follows the profile settings. While
 * the app is locked, it only reports messages received; storing and acknowledging wait until an
 * unlock. A boot broadcast starts the service only once the device is registered. Services are
 * created directly through Robolectric and always destroyed in finally blocks, and every wait
 * idles the main looper so posted work and notifications run.
 */
package ua.sybetix.securechat

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.RemotePair

@RunWith(AndroidJUnit4::class)
class BackgroundDeliveryTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Before fun setUp() = TestEnv.setUp()
    /**
     * Idles the main looper on each poll so work posted there runs before the condition is
     * checked, and fails after 20 seconds.
     */
    private fun waitFor(what: () -> Boolean) = compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); what() }
    private fun startService() = Robolectric.buildService(MessageSyncService::class.java).create().also { shadowOf(Looper.getMainLooper()).idle() }

    private val app get() = TestEnv.context
    /**
     * Renders each posted notification as "title: text", so a test can match the shown sender and
     * the shown body in one string.
     */
    private fun notifications() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { "${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}" }
    private fun history(pair: RemotePair) = MessageHistoryStore(app).load(pair.pairId).map { it.plaintext }

    @Test
    fun inTheBackgroundTheServiceStoresMessagesAndNotifiesAsTheSettingsSay() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.createPin()
        val (peer, pair) = compose.pairWithNewPeer()
        // Stopping the activity must request a start of MessageSyncService. Robolectric only
        // records that request, so the service is created by hand next.
        activity.pause().stop().destroy()
        assertEquals(MessageSyncService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val service = startService()
        try {
            peer.send(pair, "перше")
            // With the default settings, the notification shows neither the contact name nor the
            // message text.
            waitFor { "SecureChat: Нове повідомлення" in notifications() }
            ProfileStore(app).run { setShowNotificationContactName(true); setShowNotificationMessageText(true) }
            peer.send(pair, "**Привіт** :e0_smile:")
            // With both settings on, the title becomes the contact name and the text loses its
            // bold markers and shows the emoji code as a character. History still keeps the raw
            // text.
            waitFor { "Співрозмовник: Привіт 🙂" in notifications() }
            assertEquals(listOf("перше", "**Привіт** :e0_smile:"), history(pair))
        } finally {
            service.destroy()
        }
    }

    @Test
    fun lockedTheAppOnlyMarksMessagesReceivedAndStoresThemOnceUnlocked() {
        val first = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.createPin()
        val (peer, pair) = compose.pairWithNewPeer()
        first.get().onBackPressedDispatcher.onBackPressed()
        compose.waitForText("Заблоковано: кнопка Назад")
        first.pause().stop().destroy()
        val service = startService()
        val id = try {
            // The peer must get a received receipt carrying the same msg_id at once, even though
            // the locked app stores nothing.
            peer.send(pair, "таємне").also { assertEquals(it, peer.next("received").getString("msg_id")) }
        } finally {
            service.destroy()
        }
        waitFor { "SecureChat: Нове повідомлення" in notifications() }
        assertTrue(history(pair).isEmpty())
        // The message is still held on the server for this pair, which lets it be delivered again
        // after unlock.
        assertEquals(1, TestEnv.server.snapshot().getJSONObject("held").getJSONArray(pair.pairId).length())
        Robolectric.buildActivity(MainActivity::class.java).setup().use {
            compose.waitForText("Розблокувати")
            // The new activity gets the held message again and reports it received before unlock.
            // The ack only follows the correct PIN, after which history fills and the notification
            // is cleared.
            assertEquals(id, peer.next("received").getString("msg_id"))
            compose.unlock("1234")
            compose.waitForText("Додати контакт")
            assertEquals(id, peer.next("ack").getString("msg_id"))
            waitFor { history(pair) == listOf("таємне") && notifications().isEmpty() }
        }
    }

    @Test
    fun aServiceStoppedMidRoundSchedulesNoFurtherRound() {
        // Has no assertions: it passes as long as destroying the service and then running real
        // time plus 75 seconds of looper time raises nothing.
        startService().destroy()
        Thread.sleep(2_000)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(75))
    }

    @Test
    fun bootStartsDeliveryOnlyForARegisteredDevice() {
        // Sends BOOT_COMPLETED and waits up to 20 seconds for BootReceiver's pending result to
        // finish. It then reports whether MessageSyncService was the next service started.
        fun boot(): Boolean {
            val intent = Intent(Intent.ACTION_BOOT_COMPLETED)
            val receiver = shadowOf(app).getReceiversForIntent(intent).filterIsInstance<BootReceiver>().single()
            app.sendBroadcast(intent)
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(shadowOf(receiver).originalPendingResult).future.get(20, TimeUnit.SECONDS)
            return shadowOf(app).nextStartedService?.component?.className == MessageSyncService::class.java.name
        }
        assertFalse(boot())
        // The first boot runs unregistered and must start nothing. Registering in between makes
        // the second boot start delivery.
        RegistrationCoordinator(app) { AuthApi(TestEnv.http) }.register()
        assertTrue(boot())
    }
}
