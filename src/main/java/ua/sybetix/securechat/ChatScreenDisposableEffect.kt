package ua.sybetix.securechat

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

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
    private val extraState: MutableState<*>
) : (DisposableEffectScope) -> Any? {
    override fun invoke(effectScope: DisposableEffectScope): Any? {
        return chatScreenEffect(enabled, session, scope, context, contact, store, messagesState, sentScrollState, receivedScrollState, extraState, effectScope)
    }
}
