/*
 * Runs as a foreground service that polls for chat traffic in repeating rounds. onCreate posts
 * refreshTask on the main looper, which hands the work to one background thread. That thread posts
 * the task again when the round ends. Each round makes sure a session exists and uploads any
 * pending pair-inactivity setting. It then runs either the full contact sync or the locked sync,
 * depending on app lock and storage state, and closes the other one. onDestroy breaks the chain
 * and closes both syncs.
 */
package ua.sybetix.securechat

import android.app.Service
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import ua.sybetix.securechat.network.AuthApi
import ua.sybetix.securechat.network.PairApi
import java.util.concurrent.Executors

/** Keeps inbound delivery alive while SecureChat is in the background. */
class MessageSyncService : Service() {
    /**
     * Both syncs are built with this one coordinator.
     */
    private val coordinator by lazy {
        RegistrationCoordinator(applicationContext) { AuthApi(ServerConfig.httpBase) }
    }
    private val sync by lazy { BackgroundChatSync(applicationContext, coordinator) }
    private val lockedSync by lazy { LockedChatSync(applicationContext, coordinator) }
    private val worker = Executors.newSingleThreadExecutor()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each round runs on the single worker thread, so rounds never overlap. The next round is
     * scheduled 75 s later, even after a failure, unless the service has been destroyed meanwhile.
     */
    private val refreshTask = object : Runnable {
        override fun run() {
            if (worker.isShutdown) return
            worker.execute {
                try {
                    // Without a session the round does nothing else, but it is still rescheduled
                    // below.
                    if (coordinator.ensureSession()) {
                        coordinator.pairingCredentials()?.sessionJwt?.let(::syncPendingPairInactivity)
                        // Full sync runs only when both the app and storage are unlocked. In
                        // either other case the locked sync runs and the full sync is closed, so
                        // only one of them is active at a time.
                        if (!AppLockState.isLocked) {
                            val pinManager = PinManager(applicationContext)
                            if (pinManager.isStorageUnlocked()) {
                                lockedSync.close()
                                sync.sync(PairingStore(applicationContext).contacts())
                                coordinator.pairingCredentials()?.sessionJwt?.let { PairApi(ServerConfig.httpBase).setPresence(it, "background") }
                            } else {
                                sync.close()
                                lockedSync.sync()
                            }
                        } else {
                            sync.close()
                            lockedSync.sync()
                        }
                    }
                } catch (error: Exception) {
                    Log.w("SecureChat", "Background sync failed", error)
                }
                // Rescheduling goes through the main handler, so onDestroy can cancel a waiting
                // round with removeCallbacks.
                handler.postDelayed(this, REFRESH_INTERVAL_MS)
            }
        }
    }

    private fun syncPendingPairInactivity(sessionJwt: String) {
        val store = ProfileStore(applicationContext)
        if (!store.pairInactivitySyncPending()) return
        // Failures are swallowed and the pending flag stays set, so the upload is tried again next
        // round.
        runCatching {
            PairApi(ServerConfig.httpBase).setPairInactivityMonths(sessionJwt, store.pairInactivityMonths())
            store.markPairInactivitySynced()
        }
    }

    override fun onCreate() {
        super.onCreate()
        // The service enters the foreground before the first round is posted.
        startForeground(NOTIFICATION_ID, ChatNotifications.foregroundServiceNotification(this))
        handler.post(refreshTask)
    }

    /**
     * START_STICKY asks the system to recreate the service after it is killed, and onCreate then
     * restarts polling.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int = START_STICKY

    override fun onDestroy() {
        // A round still running may post itself once more. run then sees the worker shut down and
        // returns.
        handler.removeCallbacks(refreshTask)
        worker.shutdownNow()
        sync.close()
        lockedSync.close()
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * When the system's foreground-service time limit is reached, the service stops itself.
     */
    override fun onTimeout(startId: Int, fgsType: Int) {
        stopSelf(startId)
    }

    private companion object {
        const val NOTIFICATION_ID = 700_000
        const val REFRESH_INTERVAL_MS = 75_000L
    }
}
