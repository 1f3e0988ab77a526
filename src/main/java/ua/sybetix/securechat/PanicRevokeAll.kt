/*
 * Holds a signed, timestamped and nonced panic revocation for all pairs.
 */
package ua.sybetix.securechat

internal data class PanicRevokeAll(
    val jwt: String,
    val timestamp: Long,
    val signature: ByteArray,
    val nonce: String,
)
