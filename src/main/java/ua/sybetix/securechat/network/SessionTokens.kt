package ua.sybetix.securechat.network

/**
 * Tokens from login or refresh; expiresAt is in epoch seconds.
 */
data class SessionTokens(val sessionJwt: String, val refreshToken: String, val expiresAt: Long)
