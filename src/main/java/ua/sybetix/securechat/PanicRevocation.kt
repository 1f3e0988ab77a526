/*
 * Holds a signed, timestamped and nonced panic revocation for one pair.
 */
package ua.sybetix.securechat

internal data class PanicRevocation(
    val pairId: String,
    val jwt: String,
    val timestamp: Long,
    val signature: ByteArray,
    val nonce: String,
)
