/*
 * Keeps profile and settings values as UTF-8 blobs in an EncryptedBlobStore under fixed string
 * keys. Booleans are written as "1" or "0" and read as true only for "1", so a missing key reads
 * as false. Setters check and normalise their input before writing, and changing the pair
 * inactivity months also sets a pending flag that stays set until markPairInactivitySynced clears
 * it.
 */
package ua.sybetix.securechat

import android.content.Context

import kotlin.text.Regex

import ua.sybetix.securechat.storage.EncryptedBlobStore

class ProfileStore(context: Context) {
    private val store = EncryptedBlobStore(context.applicationContext)

    fun name(): String = store.get("profile.name")?.decodeToString().orEmpty()

    fun setName(value: String) {
        // Input is trimmed, then cut to 48 characters, so "  Ann  " is stored as "Ann"; input made
        // only of spaces throws.
        val clean = value.trim().take(48)
        require(clean.isNotBlank()) { "Name is required" }
        store.put("profile.name", clean.encodeToByteArray())
    }

    fun showNotificationContactName(): Boolean = booleanValue("notification.show_contact_name")

    fun showNotificationMessageText(): Boolean = booleanValue("notification.show_message_text")

    fun notificationToneId(): String =
        store.get("notification.tone")?.decodeToString().orEmpty().ifBlank { "bell" }

    fun biometricUnlockEnabled(): Boolean = booleanValue("security.biometric_unlock")

    fun pairInactivityMonths(): Int =
        store.get(PAIR_INACTIVITY_MONTHS)?.decodeToString()?.toIntOrNull()?.coerceIn(1, 12)
            ?: DEFAULT_PAIR_INACTIVITY_MONTHS

    fun setPairInactivityMonths(months: Int) {
        require(months in 1..12) { "Pair inactivity must be between 1 and 12 months" }
        store.put(PAIR_INACTIVITY_MONTHS, months.toString().encodeToByteArray())
        putBoolean(PAIR_INACTIVITY_PENDING, true)
    }

    fun pairInactivitySyncPending(): Boolean = booleanValue(PAIR_INACTIVITY_PENDING)

    fun markPairInactivitySynced() {
        putBoolean(PAIR_INACTIVITY_PENDING, false)
    }

    fun setShowNotificationContactName(value: Boolean) {
        putBoolean("notification.show_contact_name", value)
    }

    fun setShowNotificationMessageText(value: Boolean) {
        putBoolean("notification.show_message_text", value)
    }

    fun setNotificationToneId(value: String) {
        // Tone ids must be 1 to 32 lowercase letters, digits or underscores, so "Bell" is
        // rejected.
        require(value.matches(Regex("[a-z0-9_]{1,32}"))) { "Invalid notification tone" }
        store.put("notification.tone", value.encodeToByteArray())
    }

    fun setBiometricUnlockEnabled(value: Boolean) {
        putBoolean("security.biometric_unlock", value)
    }

    private fun booleanValue(key: String): Boolean = store.get(key)?.decodeToString() == "1"

    private fun putBoolean(key: String, value: Boolean) {
        store.put(key, if (value) "1".encodeToByteArray() else "0".encodeToByteArray())
    }

    private companion object {
        const val PAIR_INACTIVITY_MONTHS = "pair.inactive_months"
        const val PAIR_INACTIVITY_PENDING = "pair.inactive_months_pending"
        const val DEFAULT_PAIR_INACTIVITY_MONTHS = 6
    }
}
