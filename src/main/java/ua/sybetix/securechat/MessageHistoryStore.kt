/*
 * Keeps each pair's message history in the secure Room database, opening it on first use and
 * caching the handle in database. Every public call starts with databaseOrNull. When the database
 * can't be opened or is locked, load returns an empty list, append returns false, and
 * updateDelivery and delete do nothing. All queries run inside databaseCall, and updates go
 * through put with a whole entity.
 */
package ua.sybetix.securechat

import android.content.Context
import java.security.SecureRandom

class MessageHistoryStore(context: Context) {
    private val appContext = context.applicationContext
    private var database: SecureDatabase? = null

    private fun databaseOrNull(): SecureDatabase? {
        // canOpen is checked on every call, even with a cached handle, so the cached handle is not
        // used while canOpen reports false.
        if (!SecureDatabase.canOpen(appContext)) return null
        return try {
            database ?: SecureDatabase.get(appContext).also { database = it }
        } catch (_: DatabaseLockedException) {
            null
        }
    }

    fun load(pairId: String): List<StoredMessage> {
        val database = databaseOrNull() ?: return emptyList()
        return databaseCall {
            database.messages().forPair(pairId).map { entity ->
                StoredMessage(
                    entity.messageId,
                    entity.direction,
                    entity.plaintext,
                    entity.timestamp,
                    entity.deliveryState,
                )
            }
        }
    }

    fun append(
        pairId: String,
        direction: String,
        plaintext: String,
        messageId: String = randomId(),
        deliveryState: String = if (direction == "out") "sending" else "delivered",
    ): Boolean {
        require(direction == "in" || direction == "out") { "Invalid direction" }
        val database = databaseOrNull() ?: return false
        return databaseCall {
            // Duplicates are found by reading the pair's whole history. A repeated id returns
            // false without writing, so a retried message is stored only once.
            if (database.messages().forPair(pairId).any { it.messageId == messageId }) return@databaseCall false
            database.messages().put(
                MessageEntity(
                    pairId = pairId,
                    messageId = messageId,
                    direction = direction,
                    plaintext = plaintext,
                    timestamp = System.currentTimeMillis(),
                    deliveryState = deliveryState,
                )
            )
            true
        }
    }

    fun updateDelivery(pairId: String, messageId: String, state: String) {
        require(state == "sent" || state == "delivered") { "Invalid delivery state" }
        val database = databaseOrNull() ?: return
        databaseCall {
            // An unknown id is ignored. Otherwise the row is rewritten with only deliveryState
            // changed, so it keeps its original timestamp.
            val current = database.messages().forPair(pairId).firstOrNull { it.messageId == messageId } ?: return@databaseCall null
            database.messages().put(current.copy(deliveryState = state))
        }
    }

    fun delete(pairId: String) {
        val database = databaseOrNull() ?: return
        databaseCall { database.messages().deleteForPair(pairId) }
    }

    /**
     * 12 random bytes, each printed as two lowercase hex digits, give a 24-character id; for
     * example, byte -1 becomes ff.
     */
    private fun randomId(): String = ByteArray(12)
        .also { bytes -> SecureRandom().nextBytes(bytes) }
        .joinToString("") { "%02x".format(it) }
}
