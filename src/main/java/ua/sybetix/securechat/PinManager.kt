/*
 * Controls the app's PIN lifecycle: setup, change, checking a PIN with an escalating lockout, a
 * separate panic PIN, auto-lock timing and biometric unlock, all passed through to LocalKeyVault,
 * EncryptedBlobStore and ProfileStore. A PIN either opens a vault PIN wrapper or, on the older
 * path, is checked against a salted hash stored under PIN_RECORD, and verify moves that older path
 * onto the vault after the first match. Failure counts and the lock deadline are kept in
 * SharedPreferences, so verify can refuse a PIN before touching any PIN material. Biometric flows
 * take two steps: a prepare call returns a Cipher, and the caller passes it back to the matching
 * complete call.
 */
package ua.sybetix.securechat

import android.content.Context

import javax.crypto.Cipher

import ua.sybetix.securechat.crypto.PinHasher
import ua.sybetix.securechat.crypto.PinRecord
import ua.sybetix.securechat.storage.EncryptedBlobStore

class PinManager(context: Context) {
    private val appContext = context.applicationContext
    private val store = EncryptedBlobStore(appContext)
    private val vault = LocalKeyVault(appContext)
    private val profile = ProfileStore(appContext)
    private val preferences = context.getSharedPreferences("securechat.profile", Context.MODE_PRIVATE)

    /**
     * True when either the vault has a PIN wrapper or a hashed PIN record exists.
     */
    fun isConfigured(): Boolean = vault.hasPinWrapper() || store.get(PIN_RECORD) != null

    fun configure(pin: CharArray) {
        pin.requireValidPin()
        // Throws IllegalStateException if any vault wrapper, legacy passphrase or database file
        // exists, so setup never replaces existing data.
        check(!vault.hasPinWrapper() && !vault.hasLegacyPassphrase() && !appContext.getDatabasePath(SecureDatabase.DATABASE_NAME).exists()) { "Локальне сховище вже містить дані" }
        // The copy is zeroed in finally whether configureNew succeeds or throws; the caller's
        // array is left unchanged.
        val copy = pin.copyOf()
        try { vault.configureNew(copy) } finally { copy.fill('\u0000') }
        // Drops any hashed record so that only the vault wrapper counts afterwards.
        store.delete(PIN_RECORD)
        preferences.edit().putInt(FAILED_ATTEMPTS, 0).putLong(LOCKED_UNTIL, 0L).apply()
    }

    fun changePin(pin: CharArray) {
        pin.requireValidPin()
        val copy = pin.copyOf()
        try {
            // The vault path needs an already unlocked vault; otherwise the new PIN is hashed and
            // stored as "salt:hash".
            if (vault.hasPinWrapper()) {
                check(vault.isUnlocked) { "Сховище замкнене" }
                vault.rewrapPin(copy)
            } else {
                val hashed = PinHasher.hash(copy)
                store.put(PIN_RECORD, "${hashed.salt}:${hashed.hash}".toByteArray())
            }
        } finally { copy.fill('\u0000') }
        preferences.edit().putInt(FAILED_ATTEMPTS, 0).putLong(LOCKED_UNTIL, 0L).apply()
    }

    fun configurePanic(pin: CharArray) { pin.requireValidPin(); val hashed = PinHasher.hash(pin); store.put(PANIC_RECORD, "${hashed.salt}:${hashed.hash}".toByteArray()) }
    fun hasPanicPin(): Boolean = store.get(PANIC_RECORD) != null
    fun clearPanicPin() { store.delete(PANIC_RECORD) }

    fun verify(pin: CharArray, nowMillis: Long = System.currentTimeMillis()): PinResult {
        // The lock is checked before any PIN comparison, so a locked state returns the remaining
        // milliseconds without testing the PIN.
        val lockedUntil = preferences.getLong(LOCKED_UNTIL, 0L)
        if (lockedUntil > nowMillis) return PinResult.Locked(lockedUntil - nowMillis)
        // Read before the panic branch, because promoting a panic PIN calls configure and changes
        // this answer.
        val configured = isConfigured()
        // Computed before the main check, and the main PIN is still tried when the panic PIN
        // matches.
        val panicMatch = matches(PANIC_RECORD, pin)
        val useful = if (vault.hasPinWrapper()) {
            if (vault.unlockWithPin(pin)) Outcome.Unlocked else Outcome.WrongPin
        } else {
            if (!matches(PIN_RECORD, pin)) Outcome.WrongPin else if (migrateLegacyVault(pin)) Outcome.Unlocked else Outcome.StorageUnavailable
        }
        // Without a main PIN, the panic PIN is promoted to become the main PIN.
        if (panicMatch) return if (configured) PinResult.PanicTriggered else runCatching { configure(pin); clearPanicPin(); PinResult.Accepted }.getOrDefault(PinResult.StorageUnavailable)
        if (!configured) return PinResult.NotConfigured
        return when (useful) {
            // Only the failure count is reset; LOCKED_UNTIL is already in the past, since the
            // check at the top passed.
            Outcome.Unlocked -> { if (vault.hasLegacyPassphrase()) vault.deleteLegacyPassphrase(); preferences.edit().putInt(FAILED_ATTEMPTS, 0).apply(); PinResult.Accepted }
            Outcome.StorageUnavailable -> PinResult.StorageUnavailable
            Outcome.WrongPin -> registerFailure(nowMillis)
        }
    }

    fun markBackgrounded() { preferences.edit().putLong(BACKGROUNDED_AT, System.currentTimeMillis()).apply() }
    fun shouldAutoLock(timeoutMillis: Long = 120_000L): Boolean {
        // True only after markBackgrounded has stored a time and the timeout has passed; the
        // default is 120 s.
        val backgrounded = preferences.getLong(BACKGROUNDED_AT, 0L); return backgrounded > 0 && System.currentTimeMillis() - backgrounded >= timeoutMillis
    }
    fun isStorageUnlocked(): Boolean = vault.isUnlocked
    fun canUnlockWithBiometrics(): Boolean = profile.biometricUnlockEnabled() &&
        vault.hasBiometricWrapper() && vault.isBiometricKeyPresent()
    fun needsBiometricEnrollment(): Boolean = vault.hasPinWrapper() && profile.biometricUnlockEnabled() &&
        !vault.hasBiometricWrapper() && vault.isUnlocked
    fun prepareBiometricUnlock(): Cipher? = vault.newBiometricDecryptCipher()
    /**
     * A null cipher short-circuits to false without calling the vault.
     */
    fun completeBiometricUnlock(cipher: Cipher?): Boolean = cipher != null && vault.unlockWithBiometric(cipher)
    fun prepareBiometricEnrollment(): Cipher? = vault.newBiometricEncryptCipher()
    fun completeBiometricEnrollment(cipher: Cipher?): Boolean = cipher != null && vault.wrapWithBiometric(cipher)
    fun disableBiometrics() { vault.removeBiometricWrapper() }
    fun setBiometricPreference(enabled: Boolean) { profile.setBiometricUnlockEnabled(enabled) }

    private fun registerFailure(nowMillis: Long): PinResult {
        val attempts = preferences.getInt(FAILED_ATTEMPTS, 0) + 1
        // Example: the 5th failure locks for 30 s, the 8th for 5 min, and the 11th stores
        // Long.MAX_VALUE and returns WipeRequired.
        val delay = if (attempts >= 11) Long.MAX_VALUE else when {
            attempts >= 8 -> 5 * 60_000L
            attempts >= 5 -> 30_000L
            else -> 0L
        }
        // MAX_VALUE is stored directly so that nowMillis + delay cannot overflow; below 5 attempts
        // it stores now, which the strict > check never treats as locked.
        preferences.edit().putInt(FAILED_ATTEMPTS, attempts).putLong(LOCKED_UNTIL, if (delay == Long.MAX_VALUE) delay else nowMillis + delay).apply()
        return if (attempts >= 11) PinResult.WipeRequired else PinResult.Rejected(attempts, delay)
    }

    private fun migrateLegacyVault(pin: CharArray): Boolean {
        if (vault.hasPinWrapper()) return vault.isUnlocked
        val legacy = vault.legacyPassphrase()
        // With no legacy passphrase, a fresh vault is created from the PIN unless a database file
        // already exists.
        if (legacy == null) {
            // Returning false here makes verify report StorageUnavailable instead of creating a
            // new vault beside the existing database.
            if (appContext.getDatabasePath(SecureDatabase.DATABASE_NAME).exists()) return false
            val copy = pin.copyOf()
            try { vault.configureNew(copy); store.delete(PIN_RECORD) } finally { copy.fill('\u0000') }
            return true
        }
        val copy = pin.copyOf()
        return try {
            // The legacy passphrase and PIN_RECORD are removed only when installExisting returns
            // true; the legacy bytes are zeroed in finally either way.
            vault.installExisting(copy, legacy).also { if (it) { vault.deleteLegacyPassphrase(); store.delete(PIN_RECORD) } }
        } finally { copy.fill('\u0000'); legacy.fill(0) }
    }

    private fun matches(key: String, pin: CharArray): Boolean = try {
        val saved = store.get(key) ?: return false
        // The limit of 2 keeps any later ':' inside the hash part; a record with no ':' makes
        // parts[1] throw, which the catch turns into false.
        val parts = String(saved).split(":", limit = 2)
        PinHasher.verify(pin, PinRecord(parts[0], parts[1]))
    } catch (e: Exception) {
        false
    }

    /**
     * Exactly 4 to 12 ASCII digits: "0123" passes, while "123" or "12a4" throws
     * IllegalArgumentException.
     */
    private fun CharArray.requireValidPin() = require(size in 4..12 && all { it in '0'..'9' }) { "PIN must contain 4–12 digits" }
    private enum class Outcome { Unlocked, WrongPin, StorageUnavailable }

    companion object {
        const val PIN_RECORD = "pin.record"; const val PANIC_RECORD = "panic.record"
        const val FAILED_ATTEMPTS = "pin.failed"; const val LOCKED_UNTIL = "pin.locked.until"
        const val BACKGROUNDED_AT = "pin.backgrounded.at"
        internal val panicRetainedRecords: Array<String> = arrayOf(PANIC_RECORD)
    }
}
