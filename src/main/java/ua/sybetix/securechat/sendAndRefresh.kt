package ua.sybetix.securechat

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One thread for the chat's history writes, so a receipt is applied after the message it is for is stored. */
internal val historyDispatcher = Dispatchers.IO.limitedParallelism(1)

internal suspend fun sendAndRefresh(
    history: MessageHistoryStore,
    contact: Contact,
    text: String,
    messageId: String,
    messages: MutableState<List<StoredMessage>>,
    sentMessageScrollRequest: MutableState<Int>
) {
    // Storage runs on the history thread; the state writes below run back on the caller's context.
    val updated = withContext(historyDispatcher) {
        appendOutgoingAndLoad(history, contact, text, messageId)
    }
    messages.value = updated
    // The counter's change, not its value, asks for a scroll after sending.
    sentMessageScrollRequest.value = sentMessageScrollRequest.value + 1
}
