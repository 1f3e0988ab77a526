/*
 * Holds a PIN's Base64 salt and Argon2id hash in the form PinHasher writes them.
 */
package ua.sybetix.securechat.crypto

data class PinRecord(val salt: String, val hash: String)
