/*
 * Immutable contact record: ids, two public keys, display name, state and presence strings.
 */
package ua.sybetix.securechat

data class Contact(
    val pairId: String,
    val deviceId: String,
    val identityPublicKey: String,
    val dhPublicKey: String,
    val displayName: String,
    val state: String,
    val presence: String,
)
