/*
 * Keeps the list of paired contacts in SecureDatabase and, for names set on this device, a record
 * in EncryptedBlobStore. Every method first gets a database handle through databaseOrNull and
 * quietly does nothing, or returns an empty list, when no handle can be had. addAll brings the
 * local list in line with a remote list, while rename and updateRemoteName share the local-name
 * record so that a name set here wins over one from the remote side.
 */
package ua.sybetix.securechat

import android.content.Context
import android.database.sqlite.SQLiteException
import ua.sybetix.securechat.network.RemotePair
import ua.sybetix.securechat.storage.EncryptedBlobStore

class PairingStore(context: Context) {
    /**
     * The application context is kept so the store does not hold on to a shorter-lived caller
     * context.
     */
    private val appContext = context.applicationContext
    private val preferences = EncryptedBlobStore(appContext)
    /**
     * Null until the first successful open, and set back to null after contacts() destroys the
     * database.
     */
    private var database: SecureDatabase? = null

    /**
     * Returns null when canOpen is false or opening throws DatabaseLockedException; otherwise it
     * reuses the cached handle or opens one and caches it.
     */
    private fun databaseOrNull(): SecureDatabase? {
        if (!SecureDatabase.canOpen(appContext)) return null
        return try {
            database ?: SecureDatabase.get(appContext).also { database = it }
        } catch (_: DatabaseLockedException) {
            null
        }
    }

    fun contacts(): List<Contact> {
        val db = databaseOrNull() ?: return emptyList()
        return try {
            databaseCall { db.contacts().all().map { it.toContact() } }
        } catch (_: SQLiteException) {
            // A failed read destroys the on-disk database and clears the cache, so the next call
            // opens a new one; the caller gets an empty list.
            SecureDatabase.destroy(appContext); database = null
            emptyList()
        }
    }

    /**
     * False when the database can't be opened, since contacts() then returns an empty list.
     */
    fun hasChats(): Boolean =
        contacts().any { it.state == "active" }

    fun add(pairId: String) {
        // Allows 20 to 128 letters, digits, underscores or hyphens, so a 19-character id throws
        // before the database is touched.
        require(Regex("[A-Za-z0-9_-]{20,128}").matches(pairId)) { "Invalid pair id" }
        val db = databaseOrNull() ?: return
        // An existing contact keeps its keys, name, state and presence; a new one gets empty keys,
        // a default name, "pending" and "offline".
        val current = contacts().find { it.pairId == pairId }
        databaseCall {
            db.contacts().put(
                ContactEntity(
                    pairId = pairId,
                    deviceId = current?.deviceId.orEmpty(),
                    identityPublicKey = current?.identityPublicKey.orEmpty(),
                    dhPublicKey = current?.dhPublicKey.orEmpty(),
                    displayName = current?.displayName ?: "Новий співрозмовник",
                    state = current?.state ?: "pending",
                    presence = current?.presence ?: "offline"
                )
            )
        }
    }

    fun addAll(pairs: Collection<RemotePair>) {
        databaseCall {
            val db = databaseOrNull() ?: return@databaseCall
            // This snapshot is taken before any deletions, and the display names of kept contacts
            // are read from it.
            val current = db.contacts().all().associateBy { it.pairId }
            val allowed = pairs.map { it.pairId }.toSet()
            // Drop local contacts (and their messages) that the remote list no longer has.
            current.values.filter { it.pairId !in allowed }.forEach {
                db.contacts().delete(it.pairId)
                db.messages().deleteForPair(it.pairId)
            }
            // For local {A named "Olena", B} and remote {A, C}: B and its messages are deleted, A
            // keeps "Olena" with remote keys and state, and C gets the default name.
            pairs.forEach { remotePair ->
                db.contacts().put(
                    ContactEntity(
                        pairId = remotePair.pairId,
                        deviceId = remotePair.deviceId,
                        identityPublicKey = remotePair.identityPublicKey,
                        dhPublicKey = remotePair.dhPublicKey,
                        displayName = current[remotePair.pairId]?.displayName ?: "Співрозмовник",
                        state = remotePair.state,
                        presence = remotePair.presence
                    )
                )
            }
        }
    }

    fun rename(pairId: String, name: String) {
        // "  Bob  " becomes "Bob", and a name of only spaces fails the check below.
        val clean = name.trim().take(48)
        require(clean.isNotBlank()) { "Name is required" }
        val db = databaseOrNull() ?: return
        databaseCall {
            db.contacts().all().find { it.pairId == pairId }?.let {
                db.contacts().put(it.copy(displayName = clean))
            }
        }
        // Recorded even when the database is unavailable or the contact is missing, so
        // updateRemoteName will still skip this pair.
        preferences.put("contact.local_name.$pairId", clean.toByteArray())
    }

    fun updateRemoteName(pairId: String, name: String) {
        // Uses the same trim-and-limit rule as rename.
        val clean = name.trim().take(48)
        // A locally chosen name takes precedence over the remote one.
        if (clean.isBlank() || preferences.get("contact.local_name.$pairId") != null) return
        val db = databaseOrNull() ?: return
        databaseCall {
            db.contacts().all().find { it.pairId == pairId }?.let {
                db.contacts().put(it.copy(displayName = clean))
            }
        }
    }

    fun updatePresence(pairId: String, presence: String) {
        // Any other value throws before the database is touched.
        require(presence in setOf("online", "background", "offline")) { "Invalid presence" }
        val db = databaseOrNull() ?: return
        databaseCall {
            db.contacts().all().find { it.pairId == pairId }?.let {
                db.contacts().put(it.copy(presence = presence))
            }
        }
    }

    /**
     * Deletes only the contact row for this pairId, and does nothing if the database is
     * unavailable.
     */
    fun remove(pairId: String) {
        val db = databaseOrNull() ?: return
        databaseCall {
            db.contacts().delete(pairId)
        }
    }
}

/**
 * Copies each column one to one into the Contact returned by contacts().
 */
private fun ContactEntity.toContact() =
    Contact(
        pairId = pairId,
        deviceId = deviceId,
        identityPublicKey = identityPublicKey,
        dhPublicKey = dhPublicKey,
        displayName = displayName,
        state = state,
        presence = presence
    )
