/*
 * Pairs an AES-GCM nonce with the ciphertext and tag that MessageCipher produces.
 */
package ua.sybetix.securechat.crypto

data class CiphertextEnvelope(val nonce: ByteArray, val ciphertext: ByteArray)
