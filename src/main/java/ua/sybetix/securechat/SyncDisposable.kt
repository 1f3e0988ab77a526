/*
 * Compose dispose hook that closes both chat sync helpers, background first, when the owning
 * effect leaves composition.
 */
package ua.sybetix.securechat

import androidx.compose.runtime.DisposableEffectResult

internal class SyncDisposable(
    private val backgroundChatSync: BackgroundChatSync,
    private val lockedChatSync: LockedChatSync,
) : DisposableEffectResult {
    override fun dispose() {
        backgroundChatSync.close()
        lockedChatSync.close()
    }
}
