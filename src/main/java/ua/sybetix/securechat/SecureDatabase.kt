/*
 * Room database of contacts, messages and security events, opened through SQLCipher with a
 * passphrase from LocalKeyVault. One shared instance is built lazily under a lock, and destroy
 * closes it and deletes the database file along with its -wal and -shm files.
 */
package ua.sybetix.securechat

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import java.io.File
import net.sqlcipher.database.SupportFactory

@Database(entities=[ContactEntity::class,MessageEntity::class,SecurityEventEntity::class],version=2,exportSchema=false)
abstract class SecureDatabase: RoomDatabase(){
abstract fun contacts(): ContactDao
abstract fun messages(): MessageDao
abstract fun securityEvents(): SecurityEventDao

companion object{
const val DATABASE_NAME="securechat.db"
@Volatile private var instance: SecureDatabase? = null

private val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Upgrades version 1 to 2 by adding presence, filling existing rows with 'offline'.
        database.execSQL("ALTER TABLE contacts ADD COLUMN presence TEXT NOT NULL DEFAULT 'offline'")
    }
}

fun get(context: Context): SecureDatabase {
    // Double-checked locking on the volatile field builds the instance once, using the application
    // context.
    return instance ?: synchronized(this) { instance ?: build(context.applicationContext).also { instance = it } }
}

/**
 * Lets callers check before get, since build throws DatabaseLockedException when it finds no
 * passphrase.
 */
fun canOpen(context: Context): Boolean = LocalKeyVault(context.applicationContext).let {
    it.isUnlocked || it.hasLegacyPassphrase()
}

fun destroy(context: Context): Boolean = synchronized(this) {
    instance?.close()
    // Cleared so the next get builds a new instance.
    instance = null
    val appContext = context.applicationContext
    appContext.deleteDatabase(DATABASE_NAME)
    val database = appContext.getDatabasePath(DATABASE_NAME)
    database.delete()
    File(database.path + "-wal").delete()
    File(database.path + "-shm").delete()
}

private fun build(context: Context): SecureDatabase {
    val vault = LocalKeyVault(context)
    // Prefers the vault's master copy, falls back to the legacy passphrase and throws when neither
    // exists.
    val passphrase = vault.masterCopy() ?: vault.legacyPassphrase() ?: throw DatabaseLockedException()
    // SupportFactory receives its own copy, and the fetched array is zeroed afterwards.
    val factoryPassphrase = passphrase.copyOf()
    passphrase.fill(0)
    return Room.databaseBuilder(context, SecureDatabase::class.java, DATABASE_NAME)
        .openHelperFactory(SupportFactory(factoryPassphrase))
        .addMigrations(MIGRATION_1_2)
        .build()
}
}}
