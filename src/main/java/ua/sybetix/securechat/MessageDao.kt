package ua.sybetix.securechat

/**
 * Message storage keyed by pair; deleteForPair drops all of one pair's messages.
 */
interface MessageDao {
    fun forPair(pairId: String): List<MessageEntity>

    fun put(value: MessageEntity)

    fun deleteForPair(pairId: String)

}
