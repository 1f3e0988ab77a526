/*
 * Implements HKDF with HMAC-SHA256 to turn input key material into a key of the requested length.
 */
package ua.sybetix.securechat.crypto

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal object KeyDerivation {
    fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outputSize: Int = 32): ByteArray {
        // 255 blocks of 32 bytes is the HKDF limit, and it also keeps the one-byte counter from
        // wrapping.
        require(outputSize in 1..255 * 32) { "Invalid HKDF output length" }
        // HKDF extract step
        val extract = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(salt, "HmacSHA256")) }
        val prk = extract.doFinal(ikm)
        // HKDF expand step: T(i) = HMAC(PRK, T(i-1) | info | i)
        val expand = Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(prk, "HmacSHA256")) }
        val output = mutableListOf<Byte>(); var previous = byteArrayOf(); var counter = 1
        while (output.size < outputSize) {
            expand.reset(); expand.update(previous); expand.update(info); expand.update(counter.toByte())
            previous = expand.doFinal(); output += previous.toList(); counter++
        }
        // Whole blocks are computed and then trimmed: a request for 40 bytes computes two blocks
        // (64 bytes) and drops the last 24.
        return output.take(outputSize).toByteArray()
    }
}
