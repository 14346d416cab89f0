/*
 * Stores report rows in the pending_reports table and moves them between a 'pending_latest' slot
 * and an 'in_flight' slot. Rows enter through an insert-or-replace upsert. The fetchReady queries
 * select them once their nextAttemptElapsedRealtimeMs has passed, and markInFlight claims them
 * under a batch id. From there requeue puts them back into pending, and deleteByIds removes them.
 * Each method runs its SQL through performSuspending on a connection from the shared RoomDatabase,
 * prepares one statement and closes it in a finally block. Reads run read-only outside a
 * transaction, every write runs in a writable transaction, and three of the writes return how many
 * rows they changed.
 */
package com.ralratia.internal.db

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Implements PendingReportDao against the given RoomDatabase, which is the only state it holds
 * besides one insert adapter. Every row read looks its columns up by name, so SELECT * results do
 * not depend on the table's column order. A renamed or missing column throws while the statement
 * is being set up, before any row is stepped.
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PendingReportDao_Impl(
  private val db: RoomDatabase,
) : PendingReportDao {
  /**
   * Shared by every upsertLatest call. The column list in the SQL it returns and the parameter
   * indices written by bind must stay in the same order, or values land in the wrong columns.
   */
  private val insertAdapterOfPendingReport: EntityInsertAdapter<PendingReport> = object : EntityInsertAdapter<PendingReport>() {
    // nullif turns a bound id of 0 into NULL, so a report built with id 0 is inserted without an
    // explicit key, while a nonzero id is written as given. If the new row collides with an
    // existing row on a uniqueness constraint, SQLite's OR REPLACE deletes the old row before
    // inserting, which is what makes this an upsert rather than a failing insert.
    protected override fun createQuery(): String = "INSERT OR REPLACE INTO `pending_reports` (`id`,`observationId`,`sourceKey`,`slot`,`batchId`,`eidHex`,`payloadBase64`,`sealed`,`rssi`,`latitude`,`longitude`,`locationAccuracyMeters`,`locationSource`,`locationIsMock`,`clientSeenAt`,`failedAttempts`,`createdElapsedRealtimeMs`,`createdWallTimeMs`,`bootAnchor`,`expiresElapsedRealtimeMs`,`nextAttemptElapsedRealtimeMs`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Parameter n receives column n of the list in createQuery, from id at 1 to
    // nextAttemptElapsedRealtimeMs at 21; adding or moving a column means changing both places
    // together.
    protected override fun bind(statement: SQLiteStatement, entity: PendingReport) {
      // The id is always bound as a number; the 0 case is handled inside the SQL by nullif, not
      // here.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.observationId)
      statement.bindText(3, entity.sourceKey)
      statement.bindText(4, entity.slot)
      // batchId is the first nullable field. A null binds SQL NULL rather than empty text, and the
      // batchId=? and batchId IN (...) filters further down never match NULL, so such a row
      // belongs to no batch.
      val _tmpBatchId: String? = entity.batchId
      if (_tmpBatchId == null) {
        statement.bindNull(5)
      } else {
        statement.bindText(5, _tmpBatchId)
      }
      statement.bindText(6, entity.eidHex)
      statement.bindText(7, entity.payloadBase64)
      // Booleans are stored as 1 or 0, and the readers below turn any nonzero value back into
      // true; the same rule applies to locationIsMock at parameter 14.
      val _tmp: Int = if (entity.sealed) 1 else 0
      statement.bindLong(8, _tmp.toLong())
      // rssi and failedAttempts are Ints widened to Long for binding, so every Int value is stored
      // exactly and read back unchanged by toInt.
      statement.bindLong(9, entity.rssi.toLong())
      // Latitude, longitude and accuracy are checked for null one by one, so a report can store a
      // latitude and longitude while accuracy stays NULL.
      val _tmpLatitude: Double? = entity.latitude
      if (_tmpLatitude == null) {
        statement.bindNull(10)
      } else {
        statement.bindDouble(10, _tmpLatitude)
      }
      val _tmpLongitude: Double? = entity.longitude
      if (_tmpLongitude == null) {
        statement.bindNull(11)
      } else {
        statement.bindDouble(11, _tmpLongitude)
      }
      val _tmpLocationAccuracyMeters: Double? = entity.locationAccuracyMeters
      if (_tmpLocationAccuracyMeters == null) {
        statement.bindNull(12)
      } else {
        statement.bindDouble(12, _tmpLocationAccuracyMeters)
      }
      // locationSource and clientSeenAt are non-null in the entity and always bound as text, never
      // as NULL.
      statement.bindText(13, entity.locationSource)
      val _tmp_1: Int = if (entity.locationIsMock) 1 else 0
      statement.bindLong(14, _tmp_1.toLong())
      statement.bindText(15, entity.clientSeenAt)
      statement.bindLong(16, entity.failedAttempts.toLong())
      // The fetch queries compare expiresElapsedRealtimeMs and nextAttemptElapsedRealtimeMs
      // directly with their now argument and sort by createdElapsedRealtimeMs; createdWallTimeMs
      // at parameter 18 is stored but used by no query in this class.
      statement.bindLong(17, entity.createdElapsedRealtimeMs)
      statement.bindLong(18, entity.createdWallTimeMs)
      // bootAnchor is bound as non-null text, which is the value fetchFromOtherBoots compares with
      // <>.
      statement.bindText(19, entity.bootAnchor)
      statement.bindLong(20, entity.expiresElapsedRealtimeMs)
      statement.bindLong(21, entity.nextAttemptElapsedRealtimeMs)
    }
  }

  /**
   * Runs the insert in a writable transaction and returns the rowid SQLite reports for the
   * inserted row. For an id-0 report this is the newly assigned key, which is the id that
   * markInFlight, requeue and deleteByIds take.
   */
  public override suspend fun upsertLatest(report: PendingReport): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPendingReport.insertAndReturnId(_connection, report)
  }

  /**
   * Returns the row for sourceKey in the 'pending_latest' slot, or null when there is none;
   * in-flight rows for the same key are ignored. The query has no ORDER BY, so if several pending
   * rows share the key, LIMIT 1 returns whichever one SQLite produces first.
   */
  public override suspend fun findPending(sourceKey: String): PendingReport? {
    val _sql: String = "SELECT * FROM pending_reports WHERE sourceKey=? AND slot='pending_latest' LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sourceKey fills the only placeholder; the slot value is written into the SQL text as a
        // literal.
        _stmt.bindText(_argIndex, sourceKey)
        // The column indices are resolved once, before stepping. getColumnIndexOrThrow throws if a
        // name is absent from the result, for example after a column is renamed in the schema.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        // _result is assigned on exactly one of the two branches below, so the method returns
        // either a fully mapped row or null, never a half-built report.
        val _result: PendingReport?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          // batchId and the three Double fields are checked with isNull first because the entity
          // types them as nullable; the other text columns are read directly as non-null values.
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          // sealed is read as a Long, narrowed to Int and compared with zero, so a stored 1 gives
          // true and a stored 0 gives false.
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          // rssi and failedAttempts are read as Long and narrowed with toInt, the reverse of the
          // widening done in bind.
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          // The arguments follow the PendingReport constructor order, which is the same 21-field
          // order the insert binds. A reordered constructor would swap values of the same type,
          // such as the two coordinates, without any compile error.
          _result = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the pending rows for sourceKey and returns that number rather than a Boolean, so
   * callers test it against zero; two pending rows for one key return 2, and in-flight rows are
   * not counted.
   */
  public override suspend fun hasPending(sourceKey: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_reports WHERE sourceKey=? AND slot='pending_latest'"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // sourceKey is the only bound value; the 'pending_latest' filter is fixed in the SQL.
        _stmt.bindText(_argIndex, sourceKey)
        val _result: Int
        // COUNT(*) always yields exactly one row, so the zero branch is only a fallback that a
        // normal run of this query does not take.
        if (_stmt.step()) {
          val _tmp: Int
          // The count is read from column 0 by position because the query selects a single unnamed
          // expression, leaving no column name to look up.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns up to limit pending rows that are due, meaning their nextAttemptElapsedRealtimeMs is
   * at or before now, oldest createdElapsedRealtimeMs first with id breaking ties. For now=5000,
   * limit=2 and rows (id 7, created 100, next 4000), (id 3, created 100, next 5000) and (id 9,
   * created 50, next 6000), row 9 is not yet due and rows 3 and 7 tie on created, so the result is
   * [3, 7].
   */
  public override suspend fun fetchReady(now: Long, limit: Int): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE slot='pending_latest' AND nextAttemptElapsedRealtimeMs<=? ORDER BY createdElapsedRealtimeMs,id LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now fills the first placeholder and limit the second, in the order they appear in the
        // SQL text.
        _stmt.bindLong(_argIndex, now)
        _argIndex = 2
        // SQLite treats a negative LIMIT as no limit, so a negative value returns every due
        // pending row.
        _stmt.bindLong(_argIndex, limit.toLong())
        // The lookups match findPending's, so the same row mapping can be used for every SELECT *
        // query in this class.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        // The list is created before stepping, so a query that matches nothing returns an empty
        // list rather than null.
        val _result: MutableList<PendingReport> = mutableListOf()
        // Each step maps one row and appends it in query order, so the list keeps the
        // created-then-id ordering from the SQL.
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Applies the same due test, ordering and limit as fetchReady, narrowed to rows whose sealed
   * flag matches. The flag is bound as 1 or 0, and bind only ever stores those two values, so true
   * selects sealed rows and false selects the rest.
   */
  public override suspend fun fetchReadyBySealed(
    now: Long,
    sealed: Boolean,
    limit: Int,
  ): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE slot='pending_latest' AND sealed=? AND nextAttemptElapsedRealtimeMs<=? ORDER BY createdElapsedRealtimeMs,id LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The placeholders are bound in SQL order: sealed first, then now, then limit. Moving a
        // condition in the SQL requires moving its bind to match.
        var _argIndex: Int = 1
        val _tmp: Int = if (sealed) 1 else 0
        _stmt.bindLong(_argIndex, _tmp.toLong())
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          // The sealed column is read into _tmp_1 because _tmp already holds the bound flag in
          // this scope; the mapping is otherwise the same as in fetchReady.
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp_1 != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_2: Int
          _tmp_2 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_2 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns due pending rows that carry the given batchId, in created-then-id order up to limit.
   * requeue can write a batch id back onto a row it returns to pending, so this can pick up rows
   * sent back from a batch.
   */
  public override suspend fun fetchReadyBatch(
    batchId: String,
    now: Long,
    limit: Int,
  ): List<PendingReport> {
    // All three conditions must hold: the pending slot, the matching batch and the due time;
    // in-flight rows of the same batch are excluded.
    val _sql: String = "SELECT * FROM pending_reports WHERE slot='pending_latest' AND batchId=? AND nextAttemptElapsedRealtimeMs<=? ORDER BY createdElapsedRealtimeMs,id LIMIT ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // batchId is bound as text, so rows whose batchId is NULL, including those cleared by
        // clearPendingBatchIds, never match.
        _stmt.bindText(_argIndex, batchId)
        _argIndex = 2
        _stmt.bindLong(_argIndex, now)
        _argIndex = 3
        _stmt.bindLong(_argIndex, limit.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every in-flight row claimed under batchId, in created-then-id order, with no limit and
   * no due-time test. These are the rows that markInFlight moved into that batch and that requeue
   * or deleteByIds have not yet handled.
   */
  public override suspend fun fetchInFlightBatch(batchId: String): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE slot='in_flight' AND batchId=? ORDER BY createdElapsedRealtimeMs,id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // batchId fills the only placeholder; the slot value is part of the SQL text.
        _stmt.bindText(_argIndex, batchId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        // With no LIMIT, the whole batch is read into this list in one pass.
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Lists every in-flight row across all batches in created-then-id order, regardless of due time
   * or expiry.
   */
  public override suspend fun fetchAllInFlight(): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE slot='in_flight' ORDER BY createdElapsedRealtimeMs,id"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // No binding step comes before the column lookups because this query has no placeholders.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects rows whose expiresElapsedRealtimeMs is at or before now, in either slot, with no
   * ordering or limit. A row expiring exactly at now is included: with now=9000, a row with 9000
   * is returned and one with 9001 is not. Because the slot is not tested, expired in-flight rows
   * appear here alongside pending ones.
   */
  public override suspend fun fetchExpired(now: Long): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE expiresElapsedRealtimeMs<=?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // now is the only parameter; rows come back in whatever order SQLite scans them.
        _stmt.bindLong(_argIndex, now)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns rows in any slot whose bootAnchor differs from the given value. The comparison is
   * exact text inequality, so a difference in case or whitespace counts as another boot, and rows
   * stored with the same anchor are left out.
   */
  public override suspend fun fetchFromOtherBoots(bootAnchor: String): List<PendingReport> {
    val _sql: String = "SELECT * FROM pending_reports WHERE bootAnchor<>?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // bootAnchor fills the single placeholder used by the <> test.
        _stmt.bindText(_argIndex, bootAnchor)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfObservationId: Int = getColumnIndexOrThrow(_stmt, "observationId")
        val _columnIndexOfSourceKey: Int = getColumnIndexOrThrow(_stmt, "sourceKey")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfBatchId: Int = getColumnIndexOrThrow(_stmt, "batchId")
        val _columnIndexOfEidHex: Int = getColumnIndexOrThrow(_stmt, "eidHex")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfRssi: Int = getColumnIndexOrThrow(_stmt, "rssi")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "latitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "longitude")
        val _columnIndexOfLocationAccuracyMeters: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfLocationSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfLocationIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfClientSeenAt: Int = getColumnIndexOrThrow(_stmt, "clientSeenAt")
        val _columnIndexOfFailedAttempts: Int = getColumnIndexOrThrow(_stmt, "failedAttempts")
        val _columnIndexOfCreatedElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")
        val _columnIndexOfCreatedWallTimeMs: Int = getColumnIndexOrThrow(_stmt, "createdWallTimeMs")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfExpiresElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "expiresElapsedRealtimeMs")
        val _columnIndexOfNextAttemptElapsedRealtimeMs: Int = getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")
        val _result: MutableList<PendingReport> = mutableListOf()
        while (_stmt.step()) {
          val _item: PendingReport
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpObservationId: String
          _tmpObservationId = _stmt.getText(_columnIndexOfObservationId)
          val _tmpSourceKey: String
          _tmpSourceKey = _stmt.getText(_columnIndexOfSourceKey)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpBatchId: String?
          if (_stmt.isNull(_columnIndexOfBatchId)) {
            _tmpBatchId = null
          } else {
            _tmpBatchId = _stmt.getText(_columnIndexOfBatchId)
          }
          val _tmpEidHex: String
          _tmpEidHex = _stmt.getText(_columnIndexOfEidHex)
          val _tmpPayloadBase64: String
          _tmpPayloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64)
          val _tmpSealed: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfSealed).toInt()
          _tmpSealed = _tmp != 0
          val _tmpRssi: Int
          _tmpRssi = _stmt.getLong(_columnIndexOfRssi).toInt()
          val _tmpLatitude: Double?
          if (_stmt.isNull(_columnIndexOfLatitude)) {
            _tmpLatitude = null
          } else {
            _tmpLatitude = _stmt.getDouble(_columnIndexOfLatitude)
          }
          val _tmpLongitude: Double?
          if (_stmt.isNull(_columnIndexOfLongitude)) {
            _tmpLongitude = null
          } else {
            _tmpLongitude = _stmt.getDouble(_columnIndexOfLongitude)
          }
          val _tmpLocationAccuracyMeters: Double?
          if (_stmt.isNull(_columnIndexOfLocationAccuracyMeters)) {
            _tmpLocationAccuracyMeters = null
          } else {
            _tmpLocationAccuracyMeters = _stmt.getDouble(_columnIndexOfLocationAccuracyMeters)
          }
          val _tmpLocationSource: String
          _tmpLocationSource = _stmt.getText(_columnIndexOfLocationSource)
          val _tmpLocationIsMock: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfLocationIsMock).toInt()
          _tmpLocationIsMock = _tmp_1 != 0
          val _tmpClientSeenAt: String
          _tmpClientSeenAt = _stmt.getText(_columnIndexOfClientSeenAt)
          val _tmpFailedAttempts: Int
          _tmpFailedAttempts = _stmt.getLong(_columnIndexOfFailedAttempts).toInt()
          val _tmpCreatedElapsedRealtimeMs: Long
          _tmpCreatedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCreatedElapsedRealtimeMs)
          val _tmpCreatedWallTimeMs: Long
          _tmpCreatedWallTimeMs = _stmt.getLong(_columnIndexOfCreatedWallTimeMs)
          val _tmpBootAnchor: String
          _tmpBootAnchor = _stmt.getText(_columnIndexOfBootAnchor)
          val _tmpExpiresElapsedRealtimeMs: Long
          _tmpExpiresElapsedRealtimeMs = _stmt.getLong(_columnIndexOfExpiresElapsedRealtimeMs)
          val _tmpNextAttemptElapsedRealtimeMs: Long
          _tmpNextAttemptElapsedRealtimeMs = _stmt.getLong(_columnIndexOfNextAttemptElapsedRealtimeMs)
          _item = PendingReport(_tmpId,_tmpObservationId,_tmpSourceKey,_tmpSlot,_tmpBatchId,_tmpEidHex,_tmpPayloadBase64,_tmpSealed,_tmpRssi,_tmpLatitude,_tmpLongitude,_tmpLocationAccuracyMeters,_tmpLocationSource,_tmpLocationIsMock,_tmpClientSeenAt,_tmpFailedAttempts,_tmpCreatedElapsedRealtimeMs,_tmpCreatedWallTimeMs,_tmpBootAnchor,_tmpExpiresElapsedRealtimeMs,_tmpNextAttemptElapsedRealtimeMs)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts every row in both slots, unlike hasPending, which counts one key's pending rows.
   */
  public override suspend fun count(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_reports"
    // Like the other reads, this runs read-only and outside a transaction.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sums, for each row, the lengths of eight text columns plus a fixed 256, and returns 0 for an
   * empty table: SUM over no rows is NULL, and COALESCE replaces that NULL with 0. Two rows whose
   * text lengths total 100 and 40 give (100+256)+(40+256)=652. SQLite's length counts characters
   * for text, so a multi-byte character adds 1. slot and the numeric columns add nothing beyond
   * the constant.
   */
  public override suspend fun estimatedBytes(): Long {
    // COALESCE(batchId,'') makes a NULL batch id add 0. Without it, length(NULL) would make that
    // row's whole expression NULL, and SUM would skip the row, including its 256.
    val _sql: String = "SELECT COALESCE(SUM(length(observationId)+length(sourceKey)+length(COALESCE(batchId,''))+length(eidHex)+length(payloadBase64)+length(locationSource)+length(clientSeenAt)+length(bootAnchor)+256),0) FROM pending_reports"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // The sum is read as a full Long, not narrowed to Int as count and hasPending do.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Claims the given ids for batchId by moving them to 'in_flight', but only rows still in
   * 'pending_latest' change, so an id already claimed or already deleted is skipped. It returns
   * the number of rows updated: for ids [4, 5, 6] where 6 is already in flight, the result is 2,
   * which tells the caller that not every id was claimed.
   */
  public override suspend fun markInFlight(ids: List<Long>, batchId: String): Int {
    // The SQL is built on each call because the IN list needs one placeholder per id.
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pending_reports SET slot='in_flight',batchId=")
    _stringBuilder.append("?")
    _stringBuilder.append(" WHERE id IN (")
    val _inputSize: Int = ids.size
    // appendPlaceholders writes ids.size comma-separated question marks. With batchId in front,
    // the statement has ids.size + 1 parameters, which must stay within SQLite's host-parameter
    // limit.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(") AND slot='pending_latest'")
    val _sql: String = _stringBuilder.toString()
    // The update runs in a writable transaction, so the UPDATE and the change count read after it
    // form one unit of work on this connection.
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // batchId takes parameter 1 because its placeholder comes before the IN list; the ids then
        // fill parameters 2 through ids.size + 1 in list order.
        _stmt.bindText(_argIndex, batchId)
        _argIndex = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // An UPDATE produces no result rows, so one step runs it to completion.
        _stmt.step()
        // getTotalChangedRows reads how many rows the most recent statement on this connection
        // changed, which is this UPDATE because nothing else runs in between inside the block.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Moves one in-flight row back to 'pending_latest' and sets its batch id, failure count and next
   * due time in a single statement. It returns the number of rows changed, which is 0 when the id
   * is missing or the row is no longer in flight, so a second requeue of the same id changes
   * nothing. With nextAttemptAt=7000, fetchReady skips the row until its now argument reaches
   * 7000.
   */
  public override suspend fun requeue(
    id: Long,
    batchId: String?,
    failedAttempts: Int,
    nextAttemptAt: Long,
  ): Int {
    val _sql: String = "UPDATE pending_reports SET slot='pending_latest',batchId=?,failedAttempts=?,nextAttemptElapsedRealtimeMs=? WHERE id=? AND slot='in_flight'"
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // A null batchId binds SQL NULL, which keeps the row out of fetchReadyBatch; a non-null
        // value keeps it selectable under that batch.
        if (batchId == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, batchId)
        }
        _argIndex = 2
        // failedAttempts is written exactly as passed. This method does not increment it, so the
        // caller supplies the new count.
        _stmt.bindLong(_argIndex, failedAttempts.toLong())
        _argIndex = 3
        // nextAttemptAt goes into nextAttemptElapsedRealtimeMs, the column that the fetchReady
        // queries compare with now.
        _stmt.bindLong(_argIndex, nextAttemptAt)
        _argIndex = 4
        // id binds last because its placeholder comes at the end of the WHERE clause, after the
        // three SET values.
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets batchId to NULL on pending rows whose batch id appears in the list. In-flight rows of the
   * same batches keep their batch id, and the method returns no count.
   */
  public override suspend fun clearPendingBatchIds(batchIds: List<String>) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pending_reports SET batchId=NULL WHERE slot='pending_latest' AND batchId IN (")
    val _inputSize: Int = batchIds.size
    // One placeholder is written per list entry. A duplicated batch id only repeats a value in the
    // IN list, and each row is still updated once.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    // Unlike the other writes, this does not return the performSuspending result, so the method
    // completes with Unit.
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: String in batchIds) {
          _stmt.bindText(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the UPDATE. No change count is read, so the caller cannot tell how
        // many rows were cleared.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes the given ids in any slot and returns how many rows were removed. Unknown ids add
   * nothing, and a duplicated id matches its row only once, so [2, 2, 9] with only row 2 present
   * returns 1.
   */
  public override suspend fun deleteByIds(ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM pending_reports WHERE id IN (")
    val _inputSize: Int = ids.size
    // The statement has exactly ids.size parameters, bound from 1 in list order by the loop below.
    appendPlaceholders(_stringBuilder, _inputSize)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    return performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        _stmt.step()
        // The returned count comes from the DELETE just stepped on this connection, inside the
        // same transaction.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Returns an empty list because every column is bound and read through the statement's own
     * long, double, text and null methods, so there are no type converters to list.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
