/*
 * Closes the chat session when the owning Compose disposable effect is disposed.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.DisposableEffectResult

internal class SessionDisposable(private val session: ChatSession) : DisposableEffectResult {
    override fun dispose() {
        session.close()
    }
}
