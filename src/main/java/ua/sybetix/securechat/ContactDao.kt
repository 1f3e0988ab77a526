/*
 * Room access to the contacts table: read every row, upsert one, delete one row by pairId, or
 * clear the whole table.
 */
package ua.sybetix.securechat

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface ContactDao {
    @Query("SELECT * FROM contacts")
    fun all(): List<ContactEntity>

    /**
     * REPLACE makes put an upsert, so a row with the same pairId is overwritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun put(value: ContactEntity)

    @Query("DELETE FROM contacts WHERE pairId = :pairId")
    fun delete(pairId: String)

    @Query("DELETE FROM contacts")
    fun deleteAll()
}
