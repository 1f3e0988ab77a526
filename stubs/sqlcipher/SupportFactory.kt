// Stands in for SQLCipher's SupportFactory, whose native library can't load on the JVM. Same name, so
// on the test class path it shadows the AAR's class; it hands on to androidx.sqlite's framework helper,
// and the database it opens is not encrypted.
package net.sqlcipher.database

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

class SupportFactory(passphrase: ByteArray) : SupportSQLiteOpenHelper.Factory {
    override fun create(configuration: SupportSQLiteOpenHelper.Configuration) = FrameworkSQLiteOpenHelperFactory().create(configuration)
}
