/*
 * Describes a stored batch row: encoded body, packet count, sealed flag, boot anchor and the
 * elapsed-realtime times that schedule retries.
 */
package com.ralratia.internal.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index makes a second row with the same batchSeq fail on insert.
 */
@Entity(
    tableName = "pending_logging_batches",
    indices = [
        Index(value = ["batchSeq"], unique = true),
        Index(value = ["nextAttemptElapsedRealtimeMs"]),
        Index(value = ["bootAnchor"])
    ]
)
public data class PendingLoggingBatch(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val batchSeq: Long,
    val bodyBase64: String,
    val packetCount: Int,
    val sealed: Boolean,
    val bootAnchor: String,
    val createdElapsedRealtimeMs: Long,
    val nextAttemptElapsedRealtimeMs: Long,
    val attemptCount: Int = 0
)
