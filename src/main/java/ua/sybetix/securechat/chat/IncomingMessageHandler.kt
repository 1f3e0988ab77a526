package ua.sybetix.securechat.chat

import java.security.PublicKey
import ua.sybetix.securechat.crypto.SecureMessageEnvelope
import ua.sybetix.securechat.crypto.SecureMessageProtocol
import ua.sybetix.securechat.storage.ReplayProtector

class IncomingMessageHandler(
    private val protocol: SecureMessageProtocol,
    private val replayProtector: ReplayProtector,
) {
    // Returns null for a message id that has already been seen.
    fun decrypt(pairId: String, privateDhKey: ByteArray, peerIdentityKey: PublicKey, envelope: SecureMessageEnvelope): String? =
        if (!replayProtector.acceptOnce(envelope.messageId)) null
        else protocol.decrypt(pairId, privateDhKey, peerIdentityKey, envelope)
}
