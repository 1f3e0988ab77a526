package ua.sybetix.securechat.storage

import android.content.Context

/**
 * Remembers every message id it has accepted, in private preferences.
 */
class ReplayProtector(context: Context) {
    private val preferences = context.getSharedPreferences("securechat.replay", Context.MODE_PRIVATE)

    /** True the first time an id is seen, false every time after. */
    fun acceptOnce(messageId: String): Boolean = synchronized(ReplayProtector::class.java) {
        if (preferences.contains(messageId)) return false
        preferences.edit().putBoolean(messageId, true).commit()
        true
    }

    fun clear() {
        preferences.edit().clear().commit()
    }
}
