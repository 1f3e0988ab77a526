/*
 * Hosts the Compose UI in a screenshot-blocking window and tracks foreground state. While the app
 * is in the background, onPause marks the time, starts the message sync service and publishes a
 * "background" presence. On return, onResume stops that service, may force a PIN lock through
 * LockSignals and runs update checks. Presence calls run in order on a single background thread.
 */
package ua.sybetix.securechat

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.PairApi
import ua.sybetix.securechat.ui.SecureChatTheme

class MainActivity : FragmentActivity() {
    private companion object {
        /**
         * It is shared by all instances, so presence updates run one at a time, in submission
         * order, off the main thread.
         */
        val presenceExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    }

    @Volatile
    @JvmField
    var foregroundPresence: String = "offline"

    /**
     * Fire-and-forget: it skips the call when no credentials exist and swallows any exception, so
     * a failed update is simply dropped.
     */
    fun publishPresence(state: String) {
        presenceExecutor.execute {
            try {
                val creds = RegistrationCoordinator(applicationContext) {
                    AuthApi(ServerConfig.httpBase)
                }.pairingCredentials() ?: return@execute
                PairApi(ServerConfig.httpBase).setPresence(creds.sessionJwt, state)
            } catch (e: Exception) {
            }
        }
    }

    private fun startMessageSyncService() {
        ContextCompat.startForegroundService(
            this,
            Intent(this, MessageSyncService::class.java),
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ServerConfig.startAvailabilityChecks()
        // Заборона скриншотів та запису екрана
        window.setFlags(
            WindowManager.LayoutParams.FLAG_SECURE,
            WindowManager.LayoutParams.FLAG_SECURE
        )
        setContent { SecureChatTheme { AppRoot(this) } }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                // The request is made only on Android 13 and later, where posting notifications
                // needs a runtime grant.
                requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 4001)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        AppVisibility.isForeground = true
        // The flag is cleared before forceLock is raised, so a later resume does not re-trigger
        // the lock until syncUnlockState marks the app unlocked again.
        if (LockSignals.unlockedInProcess) {
            val manager = PinManager(applicationContext)
            if (manager.shouldAutoLock()) {
                LockSignals.unlockedInProcess = false
                LockSignals.forceLock.value = true
            }
        }
        AppUpdateManager.resumeAfterInstallPermission(applicationContext)
        AppUpdateManager.check(applicationContext)
        stopService(Intent(this, MessageSyncService::class.java))
    }

    override fun onPause() {
        AppVisibility.isForeground = false
        super.onPause()
        PinManager(applicationContext).markBackgrounded()
        startMessageSyncService()
        publishPresence("background")
    }

    /**
     * forceLock is Compose state, so UI that reads it recomposes when a lock is forced.
     */
    object LockSignals {
        val forceLock: MutableState<Boolean> = mutableStateOf(false)

        @Volatile
        var unlockedInProcess = false
    }
}
