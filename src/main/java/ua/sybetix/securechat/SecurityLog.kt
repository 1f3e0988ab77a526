/*
 * Records and lists security events through the encrypted database on the IO dispatcher. Both
 * methods do nothing, or return an empty list, when the database can't be opened; kind and details
 * are cut to 48 and 160 characters.
 */
package ua.sybetix.securechat

import android.content.Context

class SecurityLog(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Lazy, so the database is built only after canOpen has passed.
     */
    private val database by lazy { SecureDatabase.get(appContext) }
    fun add(kind: String, details: String) = databaseCall {
        if (!SecureDatabase.canOpen(appContext)) return@databaseCall
        database.securityEvents().add(SecurityEventEntity(timestamp = System.currentTimeMillis(),
            kind = kind.take(48), details = details.take(160)))
    }
    fun recent(): List<SecurityEventEntity> = databaseCall { if (SecureDatabase.canOpen(appContext)) database.securityEvents().recent() else emptyList() }
}
