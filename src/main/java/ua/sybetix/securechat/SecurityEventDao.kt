/*
 * Room access to security_events: inserting one event and listing all events newest first.
 */
package ua.sybetix.securechat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao interface SecurityEventDao{
@Insert fun add(value: SecurityEventEntity)
@Query("SELECT * FROM security_events ORDER BY timestamp DESC") fun recent(): List<SecurityEventEntity>
}
