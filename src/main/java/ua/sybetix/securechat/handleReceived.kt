/*
 * Handles one message from the session: a name control message renames the peer, and any other
 * message is stored, shown, notified in the background and answered with a scroll request.
 */
package ua.sybetix.securechat

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun handleReceived(
    message: String,
    context: Context?,
    contact: Contact,
    messageId: String,
    history: MessageHistoryStore,
    messages: MutableState<List<StoredMessage>>,
    receivedMessageScrollRequest: MutableState<Int>
) {
    // Name control messages only rename the peer and are not stored in the history.
    if (message.startsWith(PROFILE_NAME_PREFIX)) {
        withContext(Dispatchers.IO) {
            renameRemote(context, contact, message)
        }
        return
    }
    // Runs on plain Dispatchers.IO, not historyDispatcher, so this append is not serialized with
    // sends and receipts.
    val updated = withContext(Dispatchers.IO) {
        appendIncomingAndLoad(history, contact, message, messageId)
    }
    messages.value = updated
    // Notifies only in the background, and the context must then be non-null or !! throws.
    if (!AppVisibility.isForeground) {
        ChatNotifications.show(context!!, contact, messageId, message)
    }
    // Bumps a counter instead of setting a position, so each message changes the value, for
    // example 3 to 4.
    receivedMessageScrollRequest.value = receivedMessageScrollRequest.value + 1
}
