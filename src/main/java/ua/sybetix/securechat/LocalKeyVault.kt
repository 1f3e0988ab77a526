package ua.sybetix.securechat

import android.content.Context
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import java.security.KeyStore
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import ua.sybetix.securechat.crypto.PinKek
import ua.sybetix.securechat.storage.EncryptedBlobStore

/**
 * Local master-key vault for chat storage.
 *
 * Security model
 * - A random 256-bit master key is held by the vault.
 * - The master key is wrapped twice and persisted via [EncryptedBlobStore]:
 *   under a PIN-derived KEK and, optionally, under a biometric-gated
 *   Keystore key whose use requires a fresh strong biometric authentication.
 * - The plaintext master key is kept only in memory;
 *   [lock] wipes it so the next unlock requires the PIN or biometric again.
 *
 * The wrapped forms are `[version byte][salt(16)][iv(12)][ciphertext+tag]` (PIN)
 * and `[version byte][iv(12)][ciphertext+tag]` (biometric).
 */
class LocalKeyVault(context: Context) {
    private val store = EncryptedBlobStore(context.applicationContext)

    /**
     * VaultState is a single object, so every LocalKeyVault instance sees the same unlocked state.
     */
    val isUnlocked: Boolean get() = VaultState.get() != null

    fun hasPinWrapper(): Boolean = store.get(WRAP_PIN) != null
    fun hasBiometricWrapper(): Boolean = store.get(WRAP_BIO) != null

    /** Returns a fresh copy of the in-memory master key, or null when locked. */
    fun masterCopy(): ByteArray? = VaultState.get()?.copyOf()

    /** Wipes in-memory key material; the wrapped blobs remain for re-unlock. */
    fun lock() = VaultState.clear()

    // --- PIN wrapper ----------------------------------------------------

    /** Generates a brand new vault protected by [pin]. */
    fun configureNew(pin: CharArray) {
        val master = ByteArray(MASTER_BYTES).also { SecureRandom().nextBytes(it) }
        try {
            storePinWrapper(pin, master)
            // The finally block zeroes master, so VaultState gets its own copy; the vault then
            // owns that array.
            VaultState.install(master.copyOf())
        } finally {
            master.fill(0)
        }
        // A new vault replaces any legacy passphrase and any biometric wrapper of an older master.
        store.delete(LEGACY_PASSPHRASE)
        removeBiometricWrapper()
    }

    /**
     * Installs existing key material as a new PIN-protected vault.
     * Returns false when [master] is not 32 bytes, a PIN wrapper already
     * exists, or wrapping fails.
     */
    fun installExisting(pin: CharArray, master: ByteArray): Boolean {
        // Refusing when a PIN wrapper exists keeps this call from replacing the key of a
        // configured vault.
        if (master.size != MASTER_BYTES || hasPinWrapper()) return false
        // Works on a copy, so the caller's array is never zeroed; the finally clears only the
        // copy.
        val copy = master.copyOf()
        return try {
            storePinWrapper(pin, copy)
            VaultState.install(copy.copyOf())
            true
        } catch (e: Exception) {
            false
        } finally {
            copy.fill(0)
        }
    }

    /**
     * Reseals the in-memory master with a fresh salt and KEK. The biometric blob stays valid
     * because the master is unchanged. It seals a copy, so a lock meanwhile cannot zero it. Throws
     * IllegalStateException when locked.
     */
    fun rewrapPin(pin: CharArray) {
        val master = masterCopy() ?: error("Vault is locked")
        try { storePinWrapper(pin, master) } finally { master.fill(0) }
    }

    fun unlockWithPin(pin: CharArray): Boolean {
        val packed = store.get(WRAP_PIN) ?: return false
        // version + salt(16) + iv + tag + master
        if (packed.size < 1 + PinKek.SALT_BYTES + IV_BYTES + GCM_TAG_BYTES + MASTER_BYTES) return false
        if (packed[0] != FORMAT_VERSION.toByte()) return false
        val salt = packed.copyOfRange(1, 1 + PinKek.SALT_BYTES)
        val sealed = packed.copyOfRange(1 + PinKek.SALT_BYTES, packed.size)
        val kek = try {
            PinKek.derive(pin, salt)
        } catch (e: Exception) {
            return false
        }
        // A wrong PIN fails the GCM tag check, so decrypt yields null. The KEK is zeroed before
        // that null returns.
        val master = try {
            decrypt(SecretKeySpec(kek, "AES"), sealed, AAD_PIN)
        } finally {
            kek.fill(0)
        } ?: return false
        if (master.size != MASTER_BYTES) {
            master.fill(0)
            return false
        }
        // VaultState takes ownership of this array, so it is not zeroed here.
        VaultState.install(master)
        return true
    }

    // --- Biometric wrapper ----------------------------------------------

    /**
     * Returns a cipher initialized for encryption with the biometric Keystore
     * key (created on first use), or null when unavailable. The caller must
     * authenticate it via BiometricPrompt and then call [wrapWithBiometric].
     */
    fun newBiometricEncryptCipher(): Cipher? {
        return try {
            // While locked there is nothing to wrap, so no Keystore key is created.
            if (VaultState.get() == null) return null
            val key = existingBiometricKey() ?: createBiometricKey()
            try {
                Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, key) }
            } catch (e: KeyPermanentlyInvalidatedException) {
                // Biometrics were re-enrolled since creation; recreate the key.
                deleteBiometricKey()
                // Only one retry. A second failure falls through to the outer catch and returns
                // null.
                Cipher.getInstance(TRANSFORMATION).apply { init(Cipher.ENCRYPT_MODE, createBiometricKey()) }
            }
        } catch (e: Exception) {
            null
        }
    }

    /** Wraps the in-memory master key using an authenticated [cipher]. */
    fun wrapWithBiometric(cipher: Cipher): Boolean {
        return try {
            val master = VaultState.get() ?: return false
            // The AAD must be added before doFinal and must equal the AAD used on unlock, or the
            // tag check fails.
            cipher.updateAAD(AAD_BIO)
            val sealed = cipher.doFinal(master)
            // The Keystore generated this IV at init; it is stored so decryption can reuse it.
            val iv = cipher.iv ?: return false
            if (iv.size != IV_BYTES) return false
            val packed = byteArrayOf(FORMAT_VERSION.toByte()) + iv + sealed
            store.put(WRAP_BIO, packed)
            true
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Returns a cipher initialized for decryption with the stored biometric
     * IV, or null. Authenticate it via BiometricPrompt, then call
     * [unlockWithBiometric].
     */
    fun newBiometricDecryptCipher(): Cipher? {
        return try {
            val packed = store.get(WRAP_BIO) ?: return null
            // Minimum is 1 + 12 + 16 + 32 = 61 bytes.
            if (packed.size < 1 + IV_BYTES + GCM_TAG_BYTES + MASTER_BYTES) return null
            if (packed[0] != FORMAT_VERSION.toByte()) return null
            val key = existingBiometricKey() ?: return null
            val iv = packed.copyOfRange(1, 1 + IV_BYTES)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            // A 128-bit tag matches GCM_TAG_BYTES (16).
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher
        } catch (e: KeyPermanentlyInvalidatedException) {
            // An invalidated key can never open this blob, so both are dropped; the PIN wrapper
            // still unlocks.
            removeBiometricWrapper()
            null
        } catch (e: Exception) {
            null
        }
    }

    fun unlockWithBiometric(cipher: Cipher): Boolean {
        return try {
            val packed = store.get(WRAP_BIO) ?: return false
            // The IV is skipped because the cipher from newBiometricDecryptCipher already holds
            // it; that call also checked length and version.
            val sealed = packed.copyOfRange(1 + IV_BYTES, packed.size)
            cipher.updateAAD(AAD_BIO)
            val master = cipher.doFinal(sealed)
            if (master.size != MASTER_BYTES) {
                master.fill(0)
                return false
            }
            VaultState.install(master)
            true
        } catch (e: Exception) {
            false
        }
    }

    fun isBiometricKeyPresent(): Boolean =
        runCatching { existingBiometricKey() != null }.getOrDefault(false)

    fun removeBiometricWrapper() {
        runCatching { store.delete(WRAP_BIO) }
        deleteBiometricKey()
    }

    /** Drops both wrapped blobs, the biometric key and the in-memory key (destructive). */
    fun wipe() {
        // The in-memory key is cleared first, so the vault is locked even if a delete below fails.
        VaultState.clear()
        runCatching { store.delete(WRAP_PIN) }
        runCatching { store.delete(WRAP_BIO) }
        deleteBiometricKey()
    }

    // --- Legacy helpers --------------------------------------------------

    fun hasLegacyPassphrase(): Boolean = store.get(LEGACY_PASSPHRASE) != null

    fun legacyPassphrase(): ByteArray? = store.get(LEGACY_PASSPHRASE)

    /** Deletes the legacy passphrase from persistent storage. */
    fun deleteLegacyPassphrase() {
        store.delete(LEGACY_PASSPHRASE)
    }

    // --- Internals -------------------------------------------------------

    private fun storePinWrapper(pin: CharArray, master: ByteArray) {
        val salt = PinKek.newSalt()
        val kek = PinKek.derive(pin, salt)
        try {
            val sealed = encrypt(SecretKeySpec(kek, "AES"), master, AAD_PIN)
            store.put(WRAP_PIN, byteArrayOf(FORMAT_VERSION.toByte()) + salt + sealed)
        } finally {
            kek.fill(0)
        }
    }

    /**
     * No IV is passed, so the provider picks a random 12-byte one. The output iv + ciphertext +
     * tag is the layout decrypt splits.
     */
    private fun encrypt(key: SecretKey, plaintext: ByteArray, aad: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, key)
        cipher.updateAAD(aad)
        return cipher.iv + cipher.doFinal(plaintext)
    }

    private fun decrypt(key: SecretKey, packed: ByteArray, aad: ByteArray): ByteArray? {
        // At least a 12-byte IV plus a 16-byte tag (28 bytes); shorter input cannot be split.
        if (packed.size < IV_BYTES + GCM_TAG_BYTES) return null
        return try {
            val iv = packed.copyOfRange(0, IV_BYTES)
            val sealed = packed.copyOfRange(IV_BYTES, packed.size)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
            cipher.updateAAD(aad)
            cipher.doFinal(sealed)
        } catch (e: Exception) {
            null
        }
    }

    private fun createBiometricKey(): SecretKey {
        val builder = KeyGenParameterSpec.Builder(
            BIO_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
        // From API 30, a timeout of 0 with AUTH_BIOMETRIC_STRONG means every single use needs a
        // strong biometric. Earlier, -1 gives per-use authentication.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            builder.setUserAuthenticationParameters(
                0,
                KeyProperties.AUTH_BIOMETRIC_STRONG,
            )
        } else {
            @Suppress("DEPRECATION")
            builder.setUserAuthenticationValidityDurationSeconds(-1)
        }
        val generator = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            KEYSTORE,
        )
        generator.init(builder.build())
        return generator.generateKey()
    }

    private fun existingBiometricKey(): SecretKey? {
        // AndroidKeyStore must be loaded with null before entries can be read.
        val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return ks.getKey(BIO_ALIAS, null) as? SecretKey
    }

    private fun deleteBiometricKey() {
        runCatching {
            val ks = KeyStore.getInstance(KEYSTORE).apply { load(null) }
            if (ks.containsAlias(BIO_ALIAS)) ks.deleteEntry(BIO_ALIAS)
        }
    }

    /** Process-wide in-memory holder for the unwrapped master key. */
    private object VaultState {
        /**
         * Volatile makes a newly installed or cleared reference visible to other threads.
         */
        @Volatile
        private var master: ByteArray? = null

        fun get(): ByteArray? = master

        /**
         * Zeroes the previous key before replacing it. The passed array is kept, not copied.
         */
        fun install(key: ByteArray) {
            master?.fill(0)
            master = key
        }

        fun clear() {
            master?.fill(0)
            master = null
        }
    }

    companion object {
        private const val KEYSTORE = "AndroidKeyStore"
        private const val BIO_ALIAS = "securechat.vault.bio.aes"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val FORMAT_VERSION = 1
        private const val MASTER_BYTES = 32
        private const val GCM_TAG_BYTES = 16
        private const val IV_BYTES = 12

        const val WRAP_PIN = "vault.master.pin.v1"
        const val WRAP_BIO = "vault.master.bio.v1"

        /** Store key of the legacy passphrase. */
        const val LEGACY_PASSPHRASE = "db.passphrase"

        /**
         * Distinct AADs bind each blob to its path, so a PIN blob cannot authenticate as a
         * biometric one.
         */
        private val AAD_PIN = "securechat.vault.pin.v1".toByteArray(Charsets.US_ASCII)
        private val AAD_BIO = "securechat.vault.bio.v1".toByteArray(Charsets.US_ASCII)
    }
}
