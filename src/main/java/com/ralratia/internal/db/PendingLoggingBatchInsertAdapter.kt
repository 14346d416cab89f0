/*
 * Writes a PendingLoggingBatch into pending_logging_batches by binding its nine fields, in column
 * order, to a single insert statement.
 */
package com.ralratia.internal.db

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class PendingLoggingBatchInsertAdapter : EntityInsertAdapter<PendingLoggingBatch>() {
  /**
   * nullif turns an id of 0 into NULL so SQLite assigns the next rowid; OR ABORT makes a repeated
   * batchSeq fail the insert.
   */
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `pending_logging_batches` (`id`,`batchSeq`,`bodyBase64`,`packetCount`,`sealed`,`bootAnchor`,`createdElapsedRealtimeMs`,`nextAttemptElapsedRealtimeMs`,`attemptCount`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingLoggingBatch) {
    statement.bindLong(1, entity.id)
    statement.bindLong(2, entity.batchSeq)
    statement.bindText(3, entity.bodyBase64)
    statement.bindLong(4, entity.packetCount.toLong())
    // sealed is stored as 1 or 0.
    val _tmp: Int = if (entity.sealed) 1 else 0
    statement.bindLong(5, _tmp.toLong())
    statement.bindText(6, entity.bootAnchor)
    statement.bindLong(7, entity.createdElapsedRealtimeMs)
    statement.bindLong(8, entity.nextAttemptElapsedRealtimeMs)
    statement.bindLong(9, entity.attemptCount.toLong())
  }
}
