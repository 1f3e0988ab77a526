/*
 * Pairs the session JWT with the raw dhPrivateKey bytes.
 */
package ua.sybetix.securechat

data class ChatCredentials(val sessionJwt: String, val dhPrivateKey: ByteArray)
