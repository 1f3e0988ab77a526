package ua.sybetix.securechat.crypto

/**
 * One message on the wire; messageId is 32 lowercase hex, the rest Base64 (NO_WRAP).
 */
data class SecureMessageEnvelope(
    val messageId: String,
    val ephemeralPublicKey: String,
    val nonce: String,
    val ciphertext: String,
    val signature: String,
)
