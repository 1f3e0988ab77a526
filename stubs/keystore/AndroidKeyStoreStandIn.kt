// Stands in for the device's AndroidKeyStore, which Robolectric lacks: an in-memory provider of that
// name. EC key pairs (with a self-signed certificate) and AES keys are made as KeyGenParameterSpec
// asks (alias, curve or size) and kept under their alias; they are ordinary JDK keys, so Signature
// and Cipher of the default providers use them. Runs call install() before the app runs.
package ua.sybetix.securechat.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.PrivateKey
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec
import okhttp3.tls.HeldCertificate

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Replaces any provider of this name with a fresh, empty one. */
    fun install() {
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private val device = ThreadLocal<MutableMap<String, KeyStore.Entry>?>()

    /** Runs [block] on this thread with the keys of another device, so one run can act as two. */
    fun <T> asDevice(keys: MutableMap<String, KeyStore.Entry>, block: () -> T): T {
        val previous = device.get()
        device.set(keys)
        try { return block() } finally { device.set(previous) }
    }

    internal fun keys(default: MutableMap<String, KeyStore.Entry>) = device.get() ?: default
}

private class StandInProvider : Provider(AndroidKeyStoreStandIn.NAME, "1.0", "In-memory AndroidKeyStore stand-in") {
    private val stored = ConcurrentHashMap<String, KeyStore.Entry>()

    init {
        service("KeyStore", AndroidKeyStoreStandIn.NAME) { Store(AndroidKeyStoreStandIn.keys(stored)) }
        service("KeyPairGenerator", "EC") { EcGenerator(AndroidKeyStoreStandIn.keys(stored)) }
        service("KeyGenerator", "AES") { AesGenerator(AndroidKeyStoreStandIn.keys(stored)) }
    }

    private fun service(type: String, algorithm: String, make: () -> Any) =
        putService(object : Service(this, type, algorithm, javaClass.name, null, null) { override fun newInstance(constructorParameter: Any?) = make() })
}

private fun KeyGenParameterSpec?.required() = this ?: throw IllegalStateException("Not initialized with a KeyGenParameterSpec")

private fun AlgorithmParameterSpec?.keyGenSpec() = this as? KeyGenParameterSpec ?: throw InvalidAlgorithmParameterException("KeyGenParameterSpec required")

private class Store(private val entries: MutableMap<String, KeyStore.Entry>) : KeyStoreSpi() {
    // The stream and password are ignored here, while the real AndroidKeyStore rejects a non-null
    // stream with IllegalArgumentException.
    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? = entries[alias]
    override fun engineGetKey(alias: String, password: CharArray?): Key? = when (val entry = entries[alias]) {
        is KeyStore.PrivateKeyEntry -> entry.privateKey
        is KeyStore.SecretKeyEntry -> entry.secretKey
        else -> null
    }
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificateChain
    override fun engineGetCertificate(alias: String): Certificate? = (entries[alias] as? KeyStore.PrivateKeyEntry)?.certificate
    override fun engineGetCertificateAlias(cert: Certificate): String? = entries.entries.firstOrNull { (it.value as? KeyStore.PrivateKeyEntry)?.certificate == cert }?.key
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
        entries[alias] = if (key is PrivateKey) KeyStore.PrivateKeyEntry(key, chain) else KeyStore.SecretKeyEntry(key as SecretKey)
    }
    override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
    override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(entries.keys.toList())
    override fun engineContainsAlias(alias: String) = alias in entries
    override fun engineSize() = entries.size
    override fun engineIsKeyEntry(alias: String) = alias in entries
    // Always false here, and setting one throws, although the real AndroidKeyStore can hold
    // trusted certificate entries.
    override fun engineIsCertificateEntry(alias: String) = false
    // The real AndroidKeyStore returns the date an entry was created; this stub always throws.
    override fun engineGetCreationDate(alias: String): Date = throw UnsupportedOperationException("Creation dates are not kept")
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException("Encoded keys are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException("Certificate entries are not supported")
    override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException("The store lives in memory")
}

private class EcGenerator(private val entries: MutableMap<String, KeyStore.Entry>) : KeyPairGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params.keyGenSpec() }
    override fun initialize(keysize: Int, random: SecureRandom?) = throw IllegalArgumentException("KeyGenParameterSpec required")
    override fun generateKeyPair(): KeyPair {
        val spec = spec.required()
        val params = spec.algorithmParameterSpec
        val pair = KeyPairGenerator.getInstance("EC").apply { if (params != null) initialize(params) else initialize(if (spec.keySize > 0) spec.keySize else 256) }.generateKeyPair()
        // Purposes, user-authentication requirements and the other KeyGenParameterSpec settings
        // are ignored here, so the key works for any operation at any time, unlike the real
        // AndroidKeyStore, which enforces them when the key is used.
        entries[spec.keystoreAlias] = KeyStore.PrivateKeyEntry(pair.private, arrayOf(HeldCertificate.Builder().keyPair(pair).build().certificate))
        return pair
    }
}

private class AesGenerator(private val entries: MutableMap<String, KeyStore.Entry>) : KeyGeneratorSpi() {
    private var spec: KeyGenParameterSpec? = null
    override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params.keyGenSpec() }
    override fun engineInit(random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineInit(keysize: Int, random: SecureRandom?) = throw IllegalStateException("KeyGenParameterSpec required")
    override fun engineGenerateKey(): SecretKey {
        val spec = spec.required()
        val key = SecretKeySpec(ByteArray((if (spec.keySize > 0) spec.keySize else 128) / 8).also(SecureRandom()::nextBytes), "AES")
        entries[spec.keystoreAlias] = KeyStore.SecretKeyEntry(key)
        return key
    }
}
