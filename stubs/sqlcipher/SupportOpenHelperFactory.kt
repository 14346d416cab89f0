/*
 * Stand-in for SQLCipher's net.zetetic.database.sqlcipher.SupportOpenHelperFactory, on the test
 * class path only (ahead of the real AAR's class): SQLCipher's native library exists only for
 * Android devices, so under Robolectric the database opens unencrypted through the framework's
 * SQLite. The passphrase is accepted and not used.
 */
package net.zetetic.database.sqlcipher

import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory

@Suppress("UNUSED_PARAMETER")
class SupportOpenHelperFactory(password: ByteArray) : SupportSQLiteOpenHelper.Factory {
    private val delegate = FrameworkSQLiteOpenHelperFactory()

    override fun create(configuration: SupportSQLiteOpenHelper.Configuration): SupportSQLiteOpenHelper =
        delegate.create(configuration)
}
