/*
 * Room table row for one message; the composite key lets a messageId repeat under different
 * pairIds.
 */
package ua.sybetix.securechat

import androidx.room.Entity

@Entity(tableName = "messages", primaryKeys = ["pairId", "messageId"])
data class MessageEntity(
    val pairId: String,
    val messageId: String,
    val direction: String,
    val plaintext: String,
    val timestamp: Long,
    val deliveryState: String,
)
