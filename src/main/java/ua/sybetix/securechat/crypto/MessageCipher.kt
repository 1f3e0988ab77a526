/*
 * Encrypts and decrypts message bytes with AES-256-GCM and stores a random 12-byte nonce in each
 * CiphertextEnvelope. Decrypt must be given the same aad that was used to encrypt.
 */
package ua.sybetix.securechat.crypto

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object MessageCipher {
    private const val NONCE_BYTES = 12; private const val TAG_BITS = 128; private val random = SecureRandom()
    fun encrypt(key: ByteArray, plaintext: ByteArray, aad: ByteArray): CiphertextEnvelope {
        require(key.size == 32) { "Message key must be 256 bits" }
        // Each call uses a fresh random nonce, because GCM breaks if a nonce is reused under the
        // same key.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, nonce)); updateAAD(aad)
        }
        return CiphertextEnvelope(nonce, cipher.doFinal(plaintext))
    }
    fun decrypt(key: ByteArray, envelope: CiphertextEnvelope, aad: ByteArray): ByteArray {
        require(key.size == 32) { "Message key must be 256 bits" }
        require(envelope.nonce.size == NONCE_BYTES) { "Invalid nonce" }
        return Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(TAG_BITS, envelope.nonce))
            // doFinal throws when the tag check fails, for example with a wrong key, different aad
            // or altered bytes.
            updateAAD(aad); doFinal(envelope.ciphertext)
        }
    }
}
