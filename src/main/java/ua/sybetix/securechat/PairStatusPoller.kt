/*
 * Polls the server every three seconds for the status of the pairing code that was current at
 * start, and stops once that code is replaced or cleared or the server reports it expired. Each
 * poll fetches fresh credentials and does the network work on the IO dispatcher. On a paired
 * result it pulls the full pair list, stores it and publishes the stored contacts to the Compose
 * state. Any failure is logged and retried on the next tick.
 */
package ua.sybetix.securechat

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import ua.sybetix.securechat.network.PairApi

/** Опрос статуса кода до paired/expired, затем синк списка пар. */
internal suspend fun pairStatusPoller(
    pairingCode: MutableState<String?>,
    registration: RegistrationCoordinator,
    pairingStore: PairingStore,
    hasChats: MutableState<Boolean>,
    contacts: MutableState<List<Contact>>,
    pairingStatus: MutableState<String>,
    showAddContact: MutableState<Boolean>,
) {
    // The code is captured once; with no pending code, polling never starts.
    val code = pairingCode.value ?: return
    // Ends once pairingCode holds anything else, including the null written by the paired branch
    // below.
    while (pairingCode.value == code) {
        // The wait runs before each request, so the first check comes three seconds after start.
        delay(3_000)
        // A failed step is logged and polling continues with the next iteration.
        @Suppress("TooGenericExceptionCaught")
        try {
            val status =
                withContext(Dispatchers.IO) {
                    val credentials =
                        registration.pairingCredentials()
                            ?: error("Немає даних автентифікації")
                    PairApi(ServerConfig.httpBase).codeStatus(credentials.sessionJwt, code)
                }
            val pairId = status.pairId
            // A paired status without a pairId, or any status other than paired or expired, keeps
            // the loop polling.
            if (status.status == "paired" && pairId != null) {
                val pairs =
                    withContext(Dispatchers.IO) {
                        val credentials =
                            registration.pairingCredentials()
                                ?: error("Немає даних автентифікації")
                        PairApi(ServerConfig.httpBase).listPairs(credentials.sessionJwt)
                    }
                // The UI gets the store's whole contact list after the merge, not just the pairs
                // returned by the server.
                val list =
                    withContext(Dispatchers.IO) {
                        pairingStore.addAll(pairs)
                        pairingStore.contacts()
                    }
                hasChats.value = list.isNotEmpty()
                contacts.value = list
                pairingStatus.value = "Співрозмовника додано"
                pairingCode.value = null
                showAddContact.value = false
            } else if (status.status == "expired") {
                pairingStatus.value = "Термін дії коду завершився"
                return
            }
        } catch (e: Exception) {
            Log.w("SecureChat", "Pair status update failed", e)
        }
    }
}
