package com.ralratia.internal.db

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import net.zetetic.database.sqlcipher.SupportOpenHelperFactory

/**
 * The SDK's encrypted queue database. PassportDatabase_Impl is the (hand-kept) Room implementation
 * that Room.databaseBuilder finds by name.
 */
@Database(
    entities = [PendingReport::class, PendingLoggingPacket::class, PendingLoggingBatch::class],
    version = 8,
    exportSchema = false
)
abstract class PassportDatabase : RoomDatabase() {
    abstract fun pendingReportDao(): PendingReportDao

    abstract fun pendingLoggingDao(): PendingLoggingDao

    companion object {
        private const val DATABASE_NAME = "ralratia_passport.db"

        @Volatile
        private var instance: PassportDatabase? = null

        /** One instance per process, opened through SQLCipher with [passphrase]. */
        fun getInstance(context: Context, passphrase: ByteArray): PassportDatabase =
            instance ?: synchronized(this) {
                instance ?: run {
                    // SQLCipher's classes do not load their native library themselves.
                    System.loadLibrary("sqlcipher")
                    Room.databaseBuilder(context.applicationContext, PassportDatabase::class.java, DATABASE_NAME)
                        .openHelperFactory(SupportOpenHelperFactory(passphrase))
                        .build()
                }.also { instance = it }
            }
    }
}
