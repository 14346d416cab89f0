/*
 * Defines the concrete Room database behind PassportDatabase. It creates, drops and checks three
 * SQLite tables (pending_reports, pending_logging_packets and pending_logging_batches) with their
 * indices, and builds each DAO once on first request. When Room opens the file it uses the
 * delegate from createOpenDelegate: that delegate builds the tables on a fresh database, writes
 * the identity hash into room_master_table, and compares the live schema against the expected one
 * table by table. The invalidation tracker, clearAllTables and dropAllTables each list the same
 * three table names, so a new table must be named in every one of these places.
 */
package com.ralratia.internal.db

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

/**
 * Both DAO fields below pass this instance to their implementation, so each DAO is bound to this
 * database.
 */
internal class PassportDatabase_Impl : PassportDatabase() {
  /**
   * Built on the first call to pendingReportDao and reused after that. Kotlin's default lazy is
   * synchronized, so concurrent first calls still get a single PendingReportDao_Impl.
   */
  private val pendingReportDaoLazy: Lazy<PendingReportDao> = lazy {
    PendingReportDao_Impl(this)
  }

  /**
   * Follows the same single, lazily built instance rule as the reports DAO, and backs
   * pendingLoggingDao.
   */
  private val pendingLoggingDaoLazy: Lazy<PendingLoggingDao> = lazy {
    PendingLoggingDao_Impl(this)
  }

  /**
   * Room asks for this delegate while opening the database. It bundles the schema version with the
   * create, drop, open, migrate and validate steps below.
   */
  override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 8 plus two hash strings. The first is the same string that createAllTables
    // writes into room_master_table, so changing one without the other makes them disagree.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(8,
        "f8171aa973ef006a983b39831cd5c126", "02b27c427674da1cfa627330d95d742e") {
      // Builds the full schema in one pass: three tables, their indices and the master row. Every
      // statement uses IF NOT EXISTS, so running it over objects that already exist is harmless
      // rather than an error.
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT keeps SQLite from reusing the id of a deleted row. The nullable columns
        // are batchId, latitude, longitude and locationAccuracyMeters, matching the notNull=false
        // entries checked in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_reports` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `observationId` TEXT NOT NULL, `sourceKey` TEXT NOT NULL, `slot` TEXT NOT NULL, `batchId` TEXT, `eidHex` TEXT NOT NULL, `payloadBase64` TEXT NOT NULL, `sealed` INTEGER NOT NULL, `rssi` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `locationAccuracyMeters` REAL, `locationSource` TEXT NOT NULL, `locationIsMock` INTEGER NOT NULL, `clientSeenAt` TEXT NOT NULL, `failedAttempts` INTEGER NOT NULL, `createdElapsedRealtimeMs` INTEGER NOT NULL, `createdWallTimeMs` INTEGER NOT NULL, `bootAnchor` TEXT NOT NULL, `expiresElapsedRealtimeMs` INTEGER NOT NULL, `nextAttemptElapsedRealtimeMs` INTEGER NOT NULL)")
        // Unique: inserting a second row with an observationId that is already present violates
        // this constraint.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_reports_observationId` ON `pending_reports` (`observationId`)")
        // Uniqueness is on the pair. One sourceKey may appear under several slots, such as (k,
        // "a") and (k, "b"), but a second (k, "a") row conflicts.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_reports_sourceKey_slot` ON `pending_reports` (`sourceKey`, `slot`)")
        // Column order matters here. SQLite can use this index for an equality on slot combined
        // with a range or ordering on nextAttemptElapsedRealtimeMs, but not for
        // nextAttemptElapsedRealtimeMs alone.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_reports_slot_nextAttemptElapsedRealtimeMs` ON `pending_reports` (`slot`, `nextAttemptElapsedRealtimeMs`)")
        // Non-unique, so many reports can share one batchId. Rows whose batchId is null are
        // indexed as well.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_reports_batchId` ON `pending_reports` (`batchId`)")
        // Unlike pending_reports, this table lets every location column be null, including
        // locationSource and locationIsMock. batchSeq is nullable too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_logging_packets` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `capturedElapsedRealtimeMs` INTEGER NOT NULL, `payloadBase64` TEXT NOT NULL, `rssiDbm` INTEGER NOT NULL, `sealed` INTEGER NOT NULL, `bootAnchor` TEXT NOT NULL, `queuedAtElapsedRealtimeMs` INTEGER NOT NULL, `locationLatitude` REAL, `locationLongitude` REAL, `locationAccuracyMeters` REAL, `locationSource` TEXT, `locationIsMock` INTEGER, `batchSeq` INTEGER)")
        // Plain lookup index on batchSeq. The same column also leads the next composite index.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_logging_packets_batchSeq` ON `pending_logging_packets` (`batchSeq`)")
        // Serves filters that fix batchSeq and sealed and then walk capturedElapsedRealtimeMs in
        // order, following the leading-column rule.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_logging_packets_batchSeq_sealed_capturedElapsedRealtimeMs` ON `pending_logging_packets` (`batchSeq`, `sealed`, `capturedElapsedRealtimeMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_logging_packets_bootAnchor` ON `pending_logging_packets` (`bootAnchor`)")
        // batchSeq is required here, whereas pending_logging_packets allows it to be null.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_logging_batches` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `batchSeq` INTEGER NOT NULL, `bodyBase64` TEXT NOT NULL, `packetCount` INTEGER NOT NULL, `sealed` INTEGER NOT NULL, `bootAnchor` TEXT NOT NULL, `createdElapsedRealtimeMs` INTEGER NOT NULL, `nextAttemptElapsedRealtimeMs` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL)")
        // Allows at most one batch row per batchSeq; a duplicate insert violates this index.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_pending_logging_batches_batchSeq` ON `pending_logging_batches` (`batchSeq`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_logging_batches_nextAttemptElapsedRealtimeMs` ON `pending_logging_batches` (`nextAttemptElapsedRealtimeMs`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_pending_logging_batches_bootAnchor` ON `pending_logging_batches` (`bootAnchor`)")
        // Bookkeeping table read by Room, not by the DAOs. It holds the identity hash of the
        // schema that built the file.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE with a fixed id keeps a single row, overwriting any earlier hash
        // instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f8171aa973ef006a983b39831cd5c126')")
      }

      // Drops the three entity tables, and their indices go with them, but leaves
      // room_master_table in place. No foreign keys link the tables, so the drop order does not
      // matter.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `pending_reports`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_logging_packets`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_logging_batches`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Sets up the invalidation tracker on this connection each time the database opens, so that
      // writes to the tracked tables can reach observers.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears any FTS sync triggers before migrations run. None of the three tables is a
      // full-text table, which matches the empty shadow-table map in createInvalidationTracker.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Rebuilds the expected TableInfo for each table and compares it with what TableInfo.read
      // finds in the file, checking reports, then packets, then batches. The first mismatch
      // returns false with an expected-versus-found message, and later tables are not checked.
      public override fun onValidateSchema(connection: SQLiteConnection):
          RoomOpenDelegate.ValidationResult {
        // Keyed by column name. Each Column gives its type, notNull flag, primary-key position and
        // default (null here), so these must stay in step with the CREATE TABLE text, or a freshly
        // built database fails its own check.
        val _columnsPendingReports: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Primary-key position 1 marks id as the sole key column; every other column passes 0.
        _columnsPendingReports.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("observationId", TableInfo.Column("observationId", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("sourceKey", TableInfo.Column("sourceKey", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("slot", TableInfo.Column("slot", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // notNull=false here mirrors the lack of NOT NULL on batchId in the CREATE statement.
        _columnsPendingReports.put("batchId", TableInfo.Column("batchId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("eidHex", TableInfo.Column("eidHex", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("payloadBase64", TableInfo.Column("payloadBase64", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("sealed", TableInfo.Column("sealed", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("rssi", TableInfo.Column("rssi", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("latitude", TableInfo.Column("latitude", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("longitude", TableInfo.Column("longitude", "REAL", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("locationAccuracyMeters",
            TableInfo.Column("locationAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // locationSource is checked as NOT NULL in this table, unlike the column of the same name
        // in pending_logging_packets.
        _columnsPendingReports.put("locationSource", TableInfo.Column("locationSource",
            "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("locationIsMock", TableInfo.Column("locationIsMock",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("clientSeenAt", TableInfo.Column("clientSeenAt", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("failedAttempts", TableInfo.Column("failedAttempts", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("createdElapsedRealtimeMs",
            TableInfo.Column("createdElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("createdWallTimeMs", TableInfo.Column("createdWallTimeMs",
            "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("bootAnchor", TableInfo.Column("bootAnchor", "TEXT", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("expiresElapsedRealtimeMs",
            TableInfo.Column("expiresElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingReports.put("nextAttemptElapsedRealtimeMs",
            TableInfo.Column("nextAttemptElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Empty because none of the three tables declares a foreign key; the comparison still
        // includes this set.
        val _foreignKeysPendingReports: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingReports: MutableSet<TableInfo.Index> = mutableSetOf()
        // Each Index records its name, uniqueness, columns and sort order. A name, column list or
        // uniqueness flag that differs from the created index makes the tables compare unequal.
        _indicesPendingReports.add(TableInfo.Index("index_pending_reports_observationId", true,
            listOf("observationId"), listOf("ASC")))
        _indicesPendingReports.add(TableInfo.Index("index_pending_reports_sourceKey_slot", true,
            listOf("sourceKey", "slot"), listOf("ASC", "ASC")))
        _indicesPendingReports.add(TableInfo.Index("index_pending_reports_slot_nextAttemptElapsedRealtimeMs",
            false, listOf("slot", "nextAttemptElapsedRealtimeMs"), listOf("ASC", "ASC")))
        _indicesPendingReports.add(TableInfo.Index("index_pending_reports_batchId", false,
            listOf("batchId"), listOf("ASC")))
        val _infoPendingReports: TableInfo = TableInfo("pending_reports", _columnsPendingReports,
            _foreignKeysPendingReports, _indicesPendingReports)
        // Reads the live columns, foreign keys and indices of pending_reports from the open
        // connection.
        val _existingPendingReports: TableInfo =
            TableInfo.read(connection, "pending_reports")
        // The comparison covers the whole description, so one renamed column, changed type,
        // flipped nullability or missing index fails validation.
        if (!_infoPendingReports.equals(_existingPendingReports)) {
          // The message names the entity class, then the expected and the found TableInfo, each
          // rendered through its string form and joined by trimMargin blocks.
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_reports(com.ralratia.internal.db.PendingReport).
              | Expected:
              |""".trimMargin() + _infoPendingReports + """
              |
              | Found:
              |""".trimMargin() + _existingPendingReports)
        }
        val _columnsPendingLoggingPackets: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Uses the same single-column primary-key layout as pending_reports.
        _columnsPendingLoggingPackets.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("capturedElapsedRealtimeMs",
            TableInfo.Column("capturedElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("payloadBase64", TableInfo.Column("payloadBase64", "TEXT",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("rssiDbm", TableInfo.Column("rssiDbm", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("sealed", TableInfo.Column("sealed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("bootAnchor", TableInfo.Column("bootAnchor", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("queuedAtElapsedRealtimeMs",
            TableInfo.Column("queuedAtElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("locationLatitude", TableInfo.Column("locationLatitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("locationLongitude", TableInfo.Column("locationLongitude",
            "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("locationAccuracyMeters",
            TableInfo.Column("locationAccuracyMeters", "REAL", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("locationSource", TableInfo.Column("locationSource",
            "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingPackets.put("locationIsMock", TableInfo.Column("locationIsMock",
            "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // batchSeq is nullable here, matching the CREATE statement, while pending_logging_batches
        // requires it.
        _columnsPendingLoggingPackets.put("batchSeq", TableInfo.Column("batchSeq", "INTEGER", false,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingLoggingPackets: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingLoggingPackets: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesPendingLoggingPackets.add(TableInfo.Index("index_pending_logging_packets_batchSeq",
            false, listOf("batchSeq"), listOf("ASC")))
        // Three-column index with every column ascending, listed in the same order as in
        // createAllTables.
        _indicesPendingLoggingPackets.add(TableInfo.Index("index_pending_logging_packets_batchSeq_sealed_capturedElapsedRealtimeMs",
            false, listOf("batchSeq", "sealed", "capturedElapsedRealtimeMs"), listOf("ASC", "ASC",
            "ASC")))
        _indicesPendingLoggingPackets.add(TableInfo.Index("index_pending_logging_packets_bootAnchor",
            false, listOf("bootAnchor"), listOf("ASC")))
        val _infoPendingLoggingPackets: TableInfo =
            TableInfo("pending_logging_packets", _columnsPendingLoggingPackets,
            _foreignKeysPendingLoggingPackets, _indicesPendingLoggingPackets)
        val _existingPendingLoggingPackets: TableInfo =
            TableInfo.read(connection, "pending_logging_packets")
        if (!_infoPendingLoggingPackets.equals(_existingPendingLoggingPackets)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_logging_packets(com.ralratia.internal.db.PendingLoggingPacket).
              | Expected:
              |""".trimMargin() + _infoPendingLoggingPackets + """
              |
              | Found:
              |""".trimMargin() + _existingPendingLoggingPackets)
        }
        // Third and last table check; reaching it means both earlier tables matched.
        val _columnsPendingLoggingBatches: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPendingLoggingBatches.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("batchSeq", TableInfo.Column("batchSeq", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("bodyBase64", TableInfo.Column("bodyBase64", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("packetCount", TableInfo.Column("packetCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("sealed", TableInfo.Column("sealed", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("bootAnchor", TableInfo.Column("bootAnchor", "TEXT", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("createdElapsedRealtimeMs",
            TableInfo.Column("createdElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("nextAttemptElapsedRealtimeMs",
            TableInfo.Column("nextAttemptElapsedRealtimeMs", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsPendingLoggingBatches.put("attemptCount", TableInfo.Column("attemptCount", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingLoggingBatches: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingLoggingBatches: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only unique index on this table, matching the UNIQUE INDEX on batchSeq created
        // above.
        _indicesPendingLoggingBatches.add(TableInfo.Index("index_pending_logging_batches_batchSeq",
            true, listOf("batchSeq"), listOf("ASC")))
        _indicesPendingLoggingBatches.add(TableInfo.Index("index_pending_logging_batches_nextAttemptElapsedRealtimeMs",
            false, listOf("nextAttemptElapsedRealtimeMs"), listOf("ASC")))
        _indicesPendingLoggingBatches.add(TableInfo.Index("index_pending_logging_batches_bootAnchor",
            false, listOf("bootAnchor"), listOf("ASC")))
        val _infoPendingLoggingBatches: TableInfo = TableInfo("pending_logging_batches",
            _columnsPendingLoggingBatches, _foreignKeysPendingLoggingBatches,
            _indicesPendingLoggingBatches)
        val _existingPendingLoggingBatches: TableInfo =
            TableInfo.read(connection, "pending_logging_batches")
        // A mismatch here is reported against PendingLoggingBatch as the entity.
        if (!_infoPendingLoggingBatches.equals(_existingPendingLoggingBatches)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_logging_batches(com.ralratia.internal.db.PendingLoggingBatch).
              | Expected:
              |""".trimMargin() + _infoPendingLoggingBatches + """
              |
              | Found:
              |""".trimMargin() + _existingPendingLoggingBatches)
        }
        // Reached only when all three tables match; success carries a null message.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Change tracking covers exactly the three entity tables. Observers of any of them are notified
   * when that table is written.
   */
  override fun createInvalidationTracker(): InvalidationTracker {
    // There are no full-text tables, so no shadow-table names, and no views, so the view map is
    // empty too.
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "pending_reports",
        "pending_logging_packets", "pending_logging_batches")
  }

  /**
   * Deletes every row from the three tables through Room's shared clear routine.
   */
  public override fun clearAllTables() {
    // The false argument tells performClear that no foreign keys need handling, consistent with
    // the empty foreign-key sets in validation.
    super.performClear(false, "pending_reports", "pending_logging_packets",
        "pending_logging_batches")
  }

  /**
   * For each DAO interface, lists the converter classes its implementation reports needing, so
   * Room can check they were supplied when the database was built.
   */
  override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(PendingReportDao::class, PendingReportDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(PendingLoggingDao::class, PendingLoggingDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * Returns an empty set, so Room requires no auto-migration specs for this database.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * Returns an empty list of migrations; the spec map passed in is not read.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Each call returns the same lazily created DAO instance.
   */
  public override fun pendingReportDao(): PendingReportDao = pendingReportDaoLazy.value

  /**
   * Returns the lazily created logging DAO, shared by every caller of this database instance.
   */
  public override fun pendingLoggingDao(): PendingLoggingDao = pendingLoggingDaoLazy.value
}
