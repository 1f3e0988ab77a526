/*
 * Keeps one P-256 signing key pair in the Android Keystore under a fixed alias and creates it on
 * first use. Signing and public-key export both go through getOrCreate, so either one creates the
 * key if it is missing. Verification and peer-key decoding work only on keys passed in. Delete
 * removes the entry, so the next call generates a new pair.
 */
package ua.sybetix.securechat.crypto

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.X509EncodedKeySpec

class IdentityKeyManager {
    fun getOrCreate(): KeyPair {
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        // A missing alias, or an entry that is not a private-key entry, falls through to
        // generating a new pair.
        val entry = ks.getEntry(ALIAS, null) as? KeyStore.PrivateKeyEntry
        if (entry != null) return KeyPair(entry.certificate.publicKey, entry.privateKey)
        return KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE).apply {
            initialize(KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_SIGN or KeyProperties.PURPOSE_VERIFY)
                .setDigests(KeyProperties.DIGEST_SHA256).setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setUserAuthenticationRequired(false).build()) }.generateKeyPair()
    }
    fun sign(payload: ByteArray): ByteArray = Signature.getInstance("SHA256withECDSA").run { initSign(getOrCreate().private); update(payload); sign() }
    fun verify(publicKey: PublicKey, payload: ByteArray, signature: ByteArray): Boolean = try {
        // Any failure, such as a wrong key type or a malformed signature, returns false instead of
        // throwing.
        Signature.getInstance("SHA256withECDSA").run { initVerify(publicKey); update(payload); verify(signature) } } catch (e: Exception) { false }
    fun encodedPublicKey(): String = Base64.encodeToString(getOrCreate().public.encoded, Base64.NO_WRAP)
    fun decodePeerPublicKey(encoded: ByteArray): PublicKey = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))
    fun delete() { KeyStore.getInstance(KEYSTORE).apply { load(null); if (containsAlias(ALIAS)) deleteEntry(ALIAS) } }
    companion object { private const val KEYSTORE = "AndroidKeyStore"; private const val ALIAS = "securechat.identity.p256" }
}
