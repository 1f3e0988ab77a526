/*
 * Carries one saved chat message with its text, direction, time and delivery state.
 */
package ua.sybetix.securechat

data class StoredMessage(
    val messageId: String,
    val direction: String,
    val plaintext: String,
    val timestamp: Long,
    val deliveryState: String,
)
