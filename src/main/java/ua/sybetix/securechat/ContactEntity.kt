/*
 * Room row for the contacts table, keyed by pairId, with the same string fields as Contact.
 */
package ua.sybetix.securechat

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "contacts")
data class ContactEntity(
    @PrimaryKey val pairId: String,
    val deviceId: String,
    val identityPublicKey: String,
    val dhPublicKey: String,
    val displayName: String,
    val state: String,
    val presence: String,
)
