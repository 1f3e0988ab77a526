/*
 * Keeps the pair list in sync every five minutes, but only if the app is unlocked and registered
 * when it starts. Those two are checked once on entry and the loop never re-reads them. Stored
 * contacts are shown first, then each pass loads pairs from the server, merges them into the store
 * and refreshes the contact state. Each pass also refreshes the selected contact and publishes
 * presence.
 */
package ua.sybetix.securechat

import android.util.Log
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Полный синк списка пар раз в пять минут, пока приложение разблокировано и зарегистрировано.
 */
internal suspend fun pairSyncLoop(
    registration: RegistrationCoordinator,
    activity: MainActivity,
    unlocked: MutableState<Boolean>,
    pairingStore: PairingStore,
    hasChats: MutableState<Boolean>,
    contacts: MutableState<List<Contact>>,
    selectedContact: MutableState<Contact?>,
) {
    if (!unlocked.value || !registration.isRegistered()) return
    // Locally stored contacts appear before the first network sync finishes.
    withContext(Dispatchers.IO) { localContacts(pairingStore) }.let {
        hasChats.value = it.isNotEmpty()
        contacts.value = it
    }
    while (true) {
        // Loop repeats forever; a failed iteration is logged and retried after the delay.
        @Suppress("TooGenericExceptionCaught")
        try {
            val pairs =
                withContext(Dispatchers.IO) { loadPairs(registration, activity) }
            val list = withContext(Dispatchers.IO) { syncedContacts(pairingStore, pairs) }
            hasChats.value = list.isNotEmpty()
            contacts.value = list
            // The selection is swapped for the fresh object with the same pairId, or cleared to
            // null if that pair is gone.
            selectedContact.value?.let { cur ->
                selectedContact.value = list.firstOrNull { it.pairId == cur.pairId }
            }
            val presence = if (AppVisibility.isForeground) activity.foregroundPresence else "background"
            activity.publishPresence(presence)
        } catch (e: Exception) {
            Log.w("SecureChat", "Pair list synchronization failed", e)
        }
        // The delay follows every pass, failed ones too, so the first sync runs at once.
        delay(300_000)
    }
}
