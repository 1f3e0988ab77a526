/*
 * Applies a delivery receipt to one stored message and publishes the reloaded history to Compose
 * state.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.withContext

internal suspend fun applyDelivery(
    history: MessageHistoryStore,
    contact: Contact,
    messageId: String,
    delivery: String,
    messages: MutableState<List<StoredMessage>>
) {
    // Uses the single-threaded historyDispatcher, as sendAndRefresh does, so a receipt cannot
    // overtake the write of its message.
    val updated = withContext(historyDispatcher) {
        updateDeliveryAndLoad(history, contact, messageId, delivery)
    }
    messages.value = updated
}
