/*
 * Implements the logging queue's DAO by hand on Room's connection API. A packet is queued with a
 * null batchSeq, and markBatched later stamps a batchSeq on a group of them. Batches are then
 * fetched in batchSeq order once they are due, deferred after a failure, and deleted together with
 * their packets. Reads run through performSuspending as read-only without a transaction, and
 * writes run as writable in a transaction. Each prepared statement is closed in a finally block.
 * The stale and other-boot queries return ids and batchSeqs, either by an elapsed-realtime cutoff
 * or by a boot anchor that differs from the given one.
 */
package com.ralratia.internal.db

import androidx.room.RoomDatabase
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass

/**
 * Hand-written Room implementation of [PendingLoggingDao], in the form of [PendingReportDao_Impl].
 */
@Suppress("UNCHECKED_CAST", "LocalVariableName")
public class PendingLoggingDao_Impl(
  private val db: RoomDatabase,
) : PendingLoggingDao {
  /**
   * insertAndReturnId yields the new row's id, which insertPacket passes back to the caller.
   */
  private val insertAdapterOfPendingLoggingPacket = PendingLoggingPacketInsertAdapter()

  private val insertAdapterOfPendingLoggingBatch = PendingLoggingBatchInsertAdapter()

  public override suspend fun insertPacket(packet: PendingLoggingPacket): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPendingLoggingPacket.insertAndReturnId(_connection, packet)
  }

  /**
   * Returns the new batch row's generated id, which is not its batchSeq.
   */
  public override suspend fun insertBatch(batch: PendingLoggingBatch): Long = performSuspending(db, false, true) { _connection ->
    insertAdapterOfPendingLoggingBatch.insertAndReturnId(_connection, batch)
  }

  /**
   * On an empty table MAX gives one NULL row, and queryLongs drops it, so firstOrNull returns null
   * when there are no batches.
   */
  public override suspend fun maxBatchSeq(): Long? =
    queryLongs("SELECT MAX(batchSeq) FROM pending_logging_batches") {}.firstOrNull()

  public override suspend fun countUnbatched(): Int {
    val _sql: String = "SELECT COUNT(*) FROM pending_logging_packets WHERE batchSeq IS NULL"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // COUNT always yields one row, so the 0 branch is reached only if step finds none.
        if (_stmt.step()) _stmt.getLong(0).toInt() else 0
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun oldestUnbatchedId(): Long? {
    // Orders by capture time with id as the tie-break, which matches fetchUnbatched, so this is
    // the first packet that fetchUnbatched would return.
    val _sql: String = "SELECT id FROM pending_logging_packets WHERE batchSeq IS NULL ORDER BY capturedElapsedRealtimeMs, id LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0) else null
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports whether the oldest unbatched packet is sealed, so a caller can fetch that kind first;
   * returns null when there are no unbatched packets.
   */
  public override suspend fun oldestUnbatchedSealed(): Boolean? {
    val _sql: String = "SELECT sealed FROM pending_logging_packets WHERE batchSeq IS NULL ORDER BY capturedElapsedRealtimeMs, id LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // sealed is stored as an integer, and any nonzero value counts as true.
        if (_stmt.step() && !_stmt.isNull(0)) _stmt.getLong(0).toInt() != 0 else null
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fetchUnbatched(sealed: Boolean, limit: Int): List<PendingLoggingPacket> {
    val _sql: String = "SELECT * FROM pending_logging_packets WHERE batchSeq IS NULL AND sealed = ? ORDER BY capturedElapsedRealtimeMs, id LIMIT ?"
    // The connection is read-only and there is no transaction; the rows are read only after the
    // parameters are bound.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // The Boolean is bound as 1 or 0, which is the same encoding that the row reader below
        // decodes.
        _stmt.bindLong(1, if (sealed) 1L else 0L)
        _stmt.bindLong(2, limit.toLong())
        // Columns are looked up by name, so the SELECT * column order does not matter.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfCaptured: Int = getColumnIndexOrThrow(_stmt, "capturedElapsedRealtimeMs")
        val _columnIndexOfPayloadBase64: Int = getColumnIndexOrThrow(_stmt, "payloadBase64")
        val _columnIndexOfRssiDbm: Int = getColumnIndexOrThrow(_stmt, "rssiDbm")
        val _columnIndexOfSealed: Int = getColumnIndexOrThrow(_stmt, "sealed")
        val _columnIndexOfBootAnchor: Int = getColumnIndexOrThrow(_stmt, "bootAnchor")
        val _columnIndexOfQueuedAt: Int = getColumnIndexOrThrow(_stmt, "queuedAtElapsedRealtimeMs")
        val _columnIndexOfLatitude: Int = getColumnIndexOrThrow(_stmt, "locationLatitude")
        val _columnIndexOfLongitude: Int = getColumnIndexOrThrow(_stmt, "locationLongitude")
        val _columnIndexOfAccuracy: Int = getColumnIndexOrThrow(_stmt, "locationAccuracyMeters")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "locationSource")
        val _columnIndexOfIsMock: Int = getColumnIndexOrThrow(_stmt, "locationIsMock")
        val _columnIndexOfBatchSeq: Int = getColumnIndexOrThrow(_stmt, "batchSeq")
        val _result: MutableList<PendingLoggingPacket> = mutableListOf()
        // Each nullable column is checked with isNull before it is read, while the non-null
        // columns are read directly.
        while (_stmt.step()) {
          _result.add(PendingLoggingPacket(
            id = _stmt.getLong(_columnIndexOfId),
            capturedElapsedRealtimeMs = _stmt.getLong(_columnIndexOfCaptured),
            payloadBase64 = _stmt.getText(_columnIndexOfPayloadBase64),
            rssiDbm = _stmt.getLong(_columnIndexOfRssiDbm).toInt(),
            sealed = _stmt.getLong(_columnIndexOfSealed).toInt() != 0,
            bootAnchor = _stmt.getText(_columnIndexOfBootAnchor),
            queuedAtElapsedRealtimeMs = _stmt.getLong(_columnIndexOfQueuedAt),
            locationLatitude = if (_stmt.isNull(_columnIndexOfLatitude)) null else _stmt.getDouble(_columnIndexOfLatitude),
            locationLongitude = if (_stmt.isNull(_columnIndexOfLongitude)) null else _stmt.getDouble(_columnIndexOfLongitude),
            locationAccuracyMeters = if (_stmt.isNull(_columnIndexOfAccuracy)) null else _stmt.getDouble(_columnIndexOfAccuracy),
            locationSource = if (_stmt.isNull(_columnIndexOfSource)) null else _stmt.getText(_columnIndexOfSource),
            locationIsMock = if (_stmt.isNull(_columnIndexOfIsMock)) null else _stmt.getLong(_columnIndexOfIsMock).toInt() != 0,
            batchSeq = if (_stmt.isNull(_columnIndexOfBatchSeq)) null else _stmt.getLong(_columnIndexOfBatchSeq),
          ))
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Stamps every listed packet with one batchSeq, which takes them out of the unbatched queries.
   */
  public override suspend fun markBatched(ids: List<Long>, batchSeq: Long) {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("UPDATE pending_logging_packets SET batchSeq = ? WHERE id IN (")
    // Adds one placeholder for each id, so the statement matches the list's length.
    appendPlaceholders(_stringBuilder, ids.size)
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // batchSeq comes first in the SQL, so the ids start at placeholder 2.
        _stmt.bindLong(1, batchSeq)
        var _argIndex: Int = 2
        for (_item: Long in ids) {
          _stmt.bindLong(_argIndex, _item)
          _argIndex++
        }
        // A single step runs the whole UPDATE, and no count of changed rows is returned.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun fetchDueBatch(now: Long): PendingLoggingBatch? {
    // Among the due batches the lowest batchSeq wins. For example, with batch 3 due at 100 and
    // batch 5 due at 50, now = 80 returns batch 5, and now = 120 returns batch 3.
    val _sql: String = "SELECT * FROM pending_logging_batches WHERE nextAttemptElapsedRealtimeMs <= ? ORDER BY batchSeq LIMIT 1"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, now)
        // Only the first row is read, which LIMIT 1 bounds anyway; null means no batch is due yet.
        if (_stmt.step()) {
          PendingLoggingBatch(
            id = _stmt.getLong(getColumnIndexOrThrow(_stmt, "id")),
            batchSeq = _stmt.getLong(getColumnIndexOrThrow(_stmt, "batchSeq")),
            bodyBase64 = _stmt.getText(getColumnIndexOrThrow(_stmt, "bodyBase64")),
            packetCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "packetCount")).toInt(),
            sealed = _stmt.getLong(getColumnIndexOrThrow(_stmt, "sealed")).toInt() != 0,
            bootAnchor = _stmt.getText(getColumnIndexOrThrow(_stmt, "bootAnchor")),
            createdElapsedRealtimeMs = _stmt.getLong(getColumnIndexOrThrow(_stmt, "createdElapsedRealtimeMs")),
            nextAttemptElapsedRealtimeMs = _stmt.getLong(getColumnIndexOrThrow(_stmt, "nextAttemptElapsedRealtimeMs")),
            attemptCount = _stmt.getLong(getColumnIndexOrThrow(_stmt, "attemptCount")).toInt(),
          )
        } else {
          null
        }
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun deferBatch(batchSeq: Long, nextAttemptAt: Long) {
    // attemptCount is incremented inside the SQL, so no prior read of the row is needed.
    val _sql: String = "UPDATE pending_logging_batches SET nextAttemptElapsedRealtimeMs = ?, attemptCount = attemptCount + 1 WHERE batchSeq = ?"
    performSuspending(db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.bindLong(1, nextAttemptAt)
        _stmt.bindLong(2, batchSeq)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns how many packets carried that batchSeq and were removed.
   */
  public override suspend fun deletePacketsForBatch(batchSeq: Long): Int =
    deleteWhereEquals("DELETE FROM pending_logging_packets WHERE batchSeq = ?", batchSeq)

  public override suspend fun deleteBatch(batchSeq: Long): Int =
    deleteWhereEquals("DELETE FROM pending_logging_batches WHERE batchSeq = ?", batchSeq)

  /**
   * Shared by the two single-key deletes, which return the number of rows removed.
   */
  private suspend fun deleteWhereEquals(_sql: String, value: Long): Int = performSuspending(db, false, true) { _connection ->
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.bindLong(1, value)
      _stmt.step()
      // getTotalChangedRows reads the change count on this same connection, so it has to run right
      // after this statement's step.
      getTotalChangedRows(_connection)
    } finally {
      _stmt.close()
    }
  }

  // Both deletes run in one transaction: a failure leaves the batch and its packets in place.
  public override suspend fun deleteBatchAndPackets(batchSeq: Long): Int = performInTransactionSuspending(db) {
    // performInTransactionSuspending wraps the interface's own implementation of this method.
    super@PendingLoggingDao_Impl.deleteBatchAndPackets(batchSeq)
  }

  /**
   * Unlike markBatched there is no leading parameter, so the ids bind from placeholder 1.
   */
  public override suspend fun deletePacketsByIds(ids: List<Long>): Int {
    val _stringBuilder: StringBuilder = StringBuilder()
    _stringBuilder.append("DELETE FROM pending_logging_packets WHERE id IN (")
    appendPlaceholders(_stringBuilder, ids.size)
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
        // This is the count of packets deleted, and ids with no matching row add nothing to it.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns only unbatched packets captured before the cutoff; packets already in a batch are
   * handled per batch by staleBatchSeqs.
   */
  public override suspend fun staleUnbatchedIds(cutoff: Long): List<Long> = queryLongs(
    "SELECT id FROM pending_logging_packets WHERE batchSeq IS NULL AND capturedElapsedRealtimeMs < ?"
  ) { it.bindLong(1, cutoff) }

  /**
   * A batch counts as stale only when its newest packet is older than the cutoff. For example,
   * with cutoff 1000 and packets captured at 800 and 1200, MAX is 1200, so that batch is kept. The
   * inner join leaves out batches that have no packets.
   */
  public override suspend fun staleBatchSeqs(cutoff: Long): List<Long> = queryLongs(
    "SELECT b.batchSeq FROM pending_logging_batches b JOIN pending_logging_packets p ON p.batchSeq = b.batchSeq " +
      "GROUP BY b.batchSeq HAVING MAX(p.capturedElapsedRealtimeMs) < ?"
  ) { it.bindLong(1, cutoff) }

  /**
   * Matches packets whose stored boot anchor differs from the current one.
   */
  public override suspend fun packetIdsFromOtherBoots(bootAnchor: String): List<Long> = queryLongs(
    "SELECT DISTINCT id FROM pending_logging_packets WHERE bootAnchor <> ?"
  ) { it.bindText(1, bootAnchor) }

  /**
   * DISTINCT keeps each matching batchSeq to a single entry.
   */
  public override suspend fun batchSeqsFromOtherBoots(bootAnchor: String): List<Long> = queryLongs(
    "SELECT DISTINCT batchSeq FROM pending_logging_batches WHERE bootAnchor <> ?"
  ) { it.bindText(1, bootAnchor) }

  /** Runs a read-only query whose first column is an integer and returns that column, nulls left out. */
  private suspend fun queryLongs(_sql: String, bind: (SQLiteStatement) -> Unit): List<Long> =
    performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Parameters are bound before the first step, because the bind callback may set none.
        bind(_stmt)
        val _result: MutableList<Long> = mutableListOf()
        while (_stmt.step()) {
          // Rows whose first column is NULL are skipped, so the result can be shorter than the
          // number of rows.
          if (!_stmt.isNull(0)) _result.add(_stmt.getLong(0))
        }
        _result
      } finally {
        _stmt.close()
      }
    }

  public companion object {
    /**
     * The DAO needs no type converters, because each value is read and bound by hand.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
