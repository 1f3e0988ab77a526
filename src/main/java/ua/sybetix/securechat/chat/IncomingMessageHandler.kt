package ua.sybetix.securechat.chat

import java.security.PublicKey
import ua.sybetix.securechat.crypto.SecureMessageEnvelope
import ua.sybetix.securechat.crypto.SecureMessageProtocol
import ua.sybetix.securechat.storage.ReplayProtector

class IncomingMessageHandler(
    private val protocol: SecureMessageProtocol,
    private val replayProtector: ReplayProtector,
) {
    // Returns null for a message id that has already been seen. The id is spent only once the
    // envelope has decrypted, so a failed attempt does not reject the genuine message later.
    fun decrypt(pairId: String, privateDhKey: ByteArray, peerIdentityKey: PublicKey, envelope: SecureMessageEnvelope): String? =
        protocol.decrypt(pairId, privateDhKey, peerIdentityKey, envelope).takeIf { replayProtector.acceptOnce(envelope.messageId) }
}
