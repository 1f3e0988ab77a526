package ua.sybetix.securechat

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * An id of 0 lets Room assign the key on insert. The timestamp is in epoch milliseconds.
 */
@Entity(tableName="security_events")
data class SecurityEventEntity(@PrimaryKey(autoGenerate=true) val id: Long = 0,
val timestamp: Long,val kind: String,val details: String)
