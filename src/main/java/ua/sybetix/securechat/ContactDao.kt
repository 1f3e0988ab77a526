package ua.sybetix.securechat

/**
 * Contact storage; single deletions are addressed by pairId alone.
 */
internal interface ContactDao {
    fun all(): List<ContactEntity>

    fun put(value: ContactEntity)

    fun delete(pairId: String)

    fun deleteAll()
}
