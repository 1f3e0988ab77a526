/*
 * Restarts the message sync foreground service after boot, user unlock or package replacement, but
 * only if registration exists. The check runs on a separate thread under goAsync.
 */
package ua.sybetix.securechat

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.ContextCompat
import ua.sybetix.securechat.network.AuthApi

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action !in BOOT_ACTIONS) return
        // Keeps the broadcast pending until finish runs in the finally block, whatever the
        // outcome.
        val pending = goAsync()
        Thread {
            try {
                val app = context.applicationContext
                val coordinator = RegistrationCoordinator(app) { AuthApi(ServerConfig.httpBase) }
                if (coordinator.isRegistered()) {
                    ContextCompat.startForegroundService(context, Intent(context, MessageSyncService::class.java))
                }
            } catch (error: Exception) {
                // Errors are logged, not rethrown, so the thread ends normally and finish still
                // runs.
                Log.w("SecureChat", "Background delivery could not start after ${intent.action}", error)
            } finally {
                pending.finish()
            }
        }.start()
    }

    private companion object {
        val BOOT_ACTIONS = setOf(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_USER_UNLOCKED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
        )
    }
}
