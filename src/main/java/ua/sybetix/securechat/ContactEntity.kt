package ua.sybetix.securechat

/**
 * Stored form of a contact; fields match Contact one for one.
 */
internal data class ContactEntity(
    val pairId: String,
    val deviceId: String,
    val identityPublicKey: String,
    val dhPublicKey: String,
    val displayName: String,
    val state: String,
    val presence: String,
)
