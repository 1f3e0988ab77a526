/*
 * Turns a PIN and a salt of at least 16 bytes into a 32-byte key with Argon2id.
 */
package ua.sybetix.securechat.crypto

import java.security.SecureRandom

object PinKek {
    const val SALT_BYTES = 16
    private const val KEY_BYTES = 32
    fun newSalt(): ByteArray = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
    fun derive(pin: CharArray, salt: ByteArray): ByteArray {
        require(salt.size >= SALT_BYTES) { "Invalid Argon2 salt" }
        return Argon2id.derive(pin, salt, KEY_BYTES)
    }
}
