package ua.sybetix.securechat.crypto

import java.security.SecureRandom
import org.bouncycastle.math.ec.rfc7748.X25519

/**
 * Raw 32-byte X25519 keys (RFC 7748) on BouncyCastle.
 */
object X25519KeyAgreement {
    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    private val random = SecureRandom()

    fun generateKeyPair(): KeyPair {
        val privateKey = ByteArray(X25519.SCALAR_SIZE).also { X25519.generatePrivateKey(random, it) }
        return KeyPair(privateKey, ByteArray(X25519.POINT_SIZE).also { X25519.generatePublicKey(privateKey, 0, it, 0) })
    }

    /**
     * Throws for keys that are not 32 bytes and for a peer key giving the all-zero secret.
     */
    fun agree(privateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        require(privateKey.size == X25519.SCALAR_SIZE && peerPublicKey.size == X25519.POINT_SIZE) { "Invalid X25519 key" }
        val secret = ByteArray(X25519.POINT_SIZE)
        require(X25519.calculateAgreement(privateKey, 0, peerPublicKey, 0, secret, 0)) { "Invalid X25519 public key" }
        return secret
    }
}
