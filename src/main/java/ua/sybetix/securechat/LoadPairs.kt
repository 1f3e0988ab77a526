/*
 * Loads the server's pair list for the current session. It throws IllegalStateException when the
 * session can't be refreshed or no credentials exist, and before listing it pushes any pending
 * inactivity-months setting.
 */
package ua.sybetix.securechat

import ua.sybetix.securechat.network.PairApi
import ua.sybetix.securechat.network.RemotePair

internal suspend fun loadPairs(
    registration: RegistrationCoordinator,
    activity: MainActivity,
): List<RemotePair> {
    if (!registration.ensureSession()) error("Не вдалося оновити сесію")
    val credentials = registration.pairingCredentials() ?: error("Немає даних автентифікації")
    val store = ProfileStore(activity.applicationContext)
    // The pending flag is cleared only after the server call succeeds, so a failure leaves it set
    // and the push is retried on the next load.
    if (store.pairInactivitySyncPending()) {
        // Помилка синхронізації неактивності не перериває завантаження пар.
        runCatching {
            PairApi(ServerConfig.httpBase)
                .setPairInactivityMonths(credentials.sessionJwt, store.pairInactivityMonths())
            store.markPairInactivitySynced()
        }
    }
    return PairApi(ServerConfig.httpBase).listPairs(credentials.sessionJwt)
}
