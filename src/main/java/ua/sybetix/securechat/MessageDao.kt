/*
 * Room access to the messages table: one pair's messages in timestamp order, single-row upserts,
 * and deletion of a pair's whole history.
 */
package ua.sybetix.securechat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface MessageDao {
    @Query("SELECT * FROM messages WHERE pairId = :pairId ORDER BY timestamp")
    fun forPair(pairId: String): List<MessageEntity>

    /**
     * REPLACE overwrites any existing row with the same primary key, so putting a message again
     * updates it instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(value: MessageEntity)

    @Query("DELETE FROM messages WHERE pairId = :pairId")
    fun deleteForPair(pairId: String)

}
