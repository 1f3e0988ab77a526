package ua.sybetix.securechat.network

/**
 * One pair as the server lists it; keys are Base64 as sent.
 */
data class RemotePair(
    val pairId: String,
    val deviceId: String,
    val identityPublicKey: String,
    val dhPublicKey: String,
    val state: String,
    val presence: String,
)
