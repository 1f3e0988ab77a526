package ua.sybetix.securechat

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Adapts the chat screen's state to the (DisposableEffectScope) -> Any? shape, so it can serve as
 * a DisposableEffect body; every run forwards to chatScreenEffect.
 */
class ChatScreenDisposableEffect(
    private val enabled: Boolean,
    private val session: ChatSession,
    private val scope: CoroutineScope,
    private val context: Context,
    private val contact: Contact,
    private val store: MessageHistoryStore,
    private val messagesState: MutableState<*>,
    private val sentScrollState: MutableState<*>,
    private val receivedScrollState: MutableState<*>,
    private val presenceState: MutableState<*>
) : (DisposableEffectScope) -> Any? {
    override fun invoke(effectScope: DisposableEffectScope): Any? {
        return chatScreenEffect(enabled, session, scope, context, contact, store, messagesState, sentScrollState, receivedScrollState, presenceState, effectScope)
    }
}

/**
 * The body of ChatScreen's DisposableEffect: connects the session while [enabled] (the app is in
 * the foreground) and closes it when the effect is disposed. [presenceState] holds the peer's presence.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
internal fun chatScreenEffect(
    enabled: Boolean,
    session: ChatSession,
    scope: CoroutineScope,
    context: Context,
    contact: Contact,
    store: MessageHistoryStore,
    messagesState: MutableState<*>,
    sentScrollState: MutableState<*>,
    receivedScrollState: MutableState<*>,
    presenceState: MutableState<*>,
    effectScope: DisposableEffectScope,
    onStatus: (String) -> Unit = {},
): DisposableEffectResult {
    val messages = messagesState as MutableState<List<StoredMessage>>
    if (enabled) session.connect({ id, body -> scope.launch { handleReceived(body, context, contact, id, store, messages, receivedScrollState as MutableState<Int>) } }, { id, state -> scope.launch { applyDelivery(store, contact, id, state, messages) } }, onStatus, { state -> (presenceState as MutableState<String>).value = state; scope.launch(Dispatchers.IO) { savePresence(context, contact, state) } })
    // Runs when the app leaves the foreground, when the session changes or when the screen leaves
    // composition. In the background case the effect body then skips connect.
    return SessionDisposable(session)
}
