/*
 * Builds a signed revoke request for a pair and passes it to the pair API.
 */
package ua.sybetix.securechat.chat

import java.util.UUID
import ua.sybetix.securechat.crypto.IdentityKeyManager
import ua.sybetix.securechat.network.PairApi

class PairRevoker(private val identity: IdentityKeyManager, private val api: PairApi) {
    fun revoke(pairId: String, jwt: String) {
        val ts = System.currentTimeMillis() / 1000
        val nonce = UUID.randomUUID().toString().replace("-", "")
        // The signed bytes are the literal revoke, then pairId, the timestamp in seconds and the
        // dash-free nonce, joined without separators.
        val payload = "revoke$pairId$ts$nonce".toByteArray(Charsets.US_ASCII)
        api.revoke(pairId, jwt, ts, identity.sign(payload), nonce)
    }
}
