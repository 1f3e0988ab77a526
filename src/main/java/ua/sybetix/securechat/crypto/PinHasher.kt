/*
 * Hashes a numeric PIN with Argon2id and a random salt into a Base64 PinRecord, and checks a PIN
 * later by deriving again with the stored salt.
 */
package ua.sybetix.securechat.crypto

import android.util.Base64
import java.security.MessageDigest
import java.security.SecureRandom

object PinHasher {
    private const val SALT_BYTES = 16; private const val HASH_BYTES = 32
    fun hash(pin: CharArray): PinRecord {
        require(pin.size in 4..12 && pin.all { it in '0'..'9' }) { "PIN must contain 4–12 digits" }
        val salt = ByteArray(SALT_BYTES).also { SecureRandom().nextBytes(it) }
        return PinRecord(Base64.encodeToString(salt, Base64.NO_WRAP), Base64.encodeToString(derive(pin, salt), Base64.NO_WRAP))
    }
    fun verify(pin: CharArray, record: PinRecord): Boolean =
        MessageDigest.isEqual(derive(pin, Base64.decode(record.salt, Base64.NO_WRAP)), Base64.decode(record.hash, Base64.NO_WRAP))
    private fun derive(pin: CharArray, salt: ByteArray): ByteArray = Argon2id.derive(pin, salt, HASH_BYTES)
}
