/*
 * Writes a PendingLoggingPacket into pending_logging_packets by binding its thirteen fields to one
 * insert statement in column order. Nullable location fields and batchSeq are bound as SQL NULL
 * when absent. A NULL batchSeq is what the DAO's unbatched queries select.
 */
package com.ralratia.internal.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PendingLoggingPacketInsertAdapter : EntityInsertAdapter<PendingLoggingPacket>() {
  /**
   * nullif turns an id of 0 into NULL so SQLite assigns the rowid; OR ABORT fails the insert on a
   * constraint violation.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `pending_logging_packets` (`id`,`capturedElapsedRealtimeMs`,`payloadBase64`,`rssiDbm`,`sealed`,`bootAnchor`,`queuedAtElapsedRealtimeMs`,`locationLatitude`,`locationLongitude`,`locationAccuracyMeters`,`locationSource`,`locationIsMock`,`batchSeq`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingLoggingPacket) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.capturedElapsedRealtimeMs)
    statement.bindText(3, entity.payloadBase64)
    statement.bindLong(4, entity.rssiDbm.toLong())
    // Booleans are stored as 1 or 0.
    val _tmp: Int = if (entity.sealed) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.bootAnchor)
    statement.bindLong(7, entity.queuedAtElapsedRealtimeMs)
    // Each nullable value is read once into a local, then bound either as NULL or as its value at
    // its column index.
    val _tmpLocationLatitude: Double? = entity.locationLatitude
    if (_tmpLocationLatitude == null) {
      statement.bindNull(8)
    } else {
      statement.bindDouble(8, _tmpLocationLatitude)
    }
    val _tmpLocationLongitude: Double? = entity.locationLongitude
    if (_tmpLocationLongitude == null) {
      statement.bindNull(9)
    } else {
      statement.bindDouble(9, _tmpLocationLongitude)
    }
    val _tmpLocationAccuracyMeters: Double? = entity.locationAccuracyMeters
    if (_tmpLocationAccuracyMeters == null) {
      statement.bindNull(10)
    } else {
      statement.bindDouble(10, _tmpLocationAccuracyMeters)
    }
    val _tmpLocationSource: String? = entity.locationSource
    if (_tmpLocationSource == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpLocationSource)
    }
    val _tmpLocationIsMock: Boolean? = entity.locationIsMock
    // locationIsMock maps true to 1, false to 0 and null to NULL, so an unknown value stays
    // distinct from false.
    val _tmp_1: Int? = _tmpLocationIsMock?.let { if (it) 1 else 0 }
    if (_tmp_1 == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, _tmp_1.toLong())
    }
    val _tmpBatchSeq: Long? = entity.batchSeq
    if (_tmpBatchSeq == null) {
      statement.bindNull(13)
    } else {
      statement.bindLong(13, _tmpBatchSeq)
    }
  }
}
