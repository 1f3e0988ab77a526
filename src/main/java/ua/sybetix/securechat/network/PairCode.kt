/*
 * Pairing code text with the server's expires_at value.
 */
package ua.sybetix.securechat.network

data class PairCode(val code: String, val expiresAt: Long)
