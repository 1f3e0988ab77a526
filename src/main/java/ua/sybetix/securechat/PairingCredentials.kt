/*
 * Holds a session JWT together with the identity public key and the dh public key strings.
 */
package ua.sybetix.securechat

data class PairingCredentials(val sessionJwt: String, val identityPublicKey: String, val dhPublicKey: String)
