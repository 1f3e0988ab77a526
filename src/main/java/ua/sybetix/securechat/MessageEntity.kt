package ua.sybetix.securechat

/**
 * One stored message; direction and deliveryState are plain strings, validated in
 * MessageHistoryStore.
 */
data class MessageEntity(
    val pairId: String,
    val messageId: String,
    val direction: String,
    val plaintext: String,
    val timestamp: Long,
    val deliveryState: String,
)
