/*
 * Draws the list item at an index as a MessageBubble with the contact's name; every item must be a
 * StoredMessage.
 */
package ua.sybetix.securechat

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

private class MessageItemContent(
    private val items: List<Any>,
    private val contact: Contact,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val message = items[index] as StoredMessage
        MessageBubble(message, contact.displayName)
    }
}
