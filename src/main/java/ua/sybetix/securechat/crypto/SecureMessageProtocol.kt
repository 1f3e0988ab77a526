package ua.sybetix.securechat.crypto

import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.PublicKey
import java.security.SecureRandom

/**
 * Each message: a fresh X25519 key against the peer's DH key, HKDF-SHA256 bound to the pair,
 * AES-GCM with the pair, message id and ephemeral key as AAD, and the sender's identity signature
 * over the whole envelope, checked before anything is decrypted. Any mismatch throws.
 */
class SecureMessageProtocol(private val identity: IdentityKeyManager) {
    fun encrypt(pairId: String, peerDhKey: ByteArray, text: String): SecureMessageEnvelope {
        val messageId = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }
        val ephemeral = X25519KeyAgreement.generateKeyPair()
        val key = messageKey(pairId, X25519KeyAgreement.agree(ephemeral.privateKey, peerDhKey), ephemeral.publicKey)
        val sealed = try {
            MessageCipher.encrypt(key, text.toByteArray(Charsets.UTF_8), aad(pairId, messageId, ephemeral.publicKey))
        } finally { key.fill(0); ephemeral.privateKey.fill(0) }
        val signature = identity.sign(signed(pairId, messageId, ephemeral.publicKey, sealed.nonce, sealed.ciphertext))
        return SecureMessageEnvelope(messageId, encode(ephemeral.publicKey), encode(sealed.nonce), encode(sealed.ciphertext), encode(signature))
    }

    fun decrypt(pairId: String, localDhPrivateKey: ByteArray, senderIdentityPublicKey: PublicKey, envelope: SecureMessageEnvelope): String {
        val ephemeral = decodePeerDhKey(envelope.ephemeralPublicKey)
        val nonce = Base64.decode(envelope.nonce, Base64.NO_WRAP)
        val ciphertext = Base64.decode(envelope.ciphertext, Base64.NO_WRAP)
        require(identity.verify(senderIdentityPublicKey, signed(pairId, envelope.messageId, ephemeral, nonce, ciphertext),
            Base64.decode(envelope.signature, Base64.NO_WRAP))) { "Invalid message signature" }
        val key = messageKey(pairId, X25519KeyAgreement.agree(localDhPrivateKey, ephemeral), ephemeral)
        return try {
            MessageCipher.decrypt(key, CiphertextEnvelope(nonce, ciphertext), aad(pairId, envelope.messageId, ephemeral)).toString(Charsets.UTF_8)
        } finally { key.fill(0) }
    }

    fun decodePeerDhKey(encoded: String): ByteArray =
        Base64.decode(encoded, Base64.NO_WRAP).also { require(it.size == 32) { "Invalid DH public key" } }

    private fun messageKey(pairId: String, shared: ByteArray, ephemeral: ByteArray): ByteArray = try {
        KeyDerivation.hkdfSha256(shared, frame("securechat.msg.salt.v1", pairId), frame("securechat.msg.key.v1", pairId, ephemeral))
    } finally { shared.fill(0) }

    private fun aad(pairId: String, messageId: String, ephemeral: ByteArray) = frame("securechat.msg.aad.v1", pairId, messageId, ephemeral)

    private fun signed(pairId: String, messageId: String, ephemeral: ByteArray, nonce: ByteArray, ciphertext: ByteArray) =
        frame("securechat.msg.sig.v1", pairId, messageId, ephemeral, nonce, ciphertext)

    private fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)

    private companion object {
        val random = SecureRandom()

        /** Each part as a 4-byte length and its bytes (strings in UTF-8), so no two inputs frame alike. */
        fun frame(vararg parts: Any): ByteArray = ByteArrayOutputStream().also { out ->
            DataOutputStream(out).run {
                parts.forEach { val bytes = it as? ByteArray ?: it.toString().toByteArray(Charsets.UTF_8); writeInt(bytes.size); write(bytes) }
            }
        }.toByteArray()
    }
}
