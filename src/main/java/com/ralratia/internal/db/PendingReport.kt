package com.ralratia.internal.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * One queued scan report. slot is 'pending_latest' (waiting, at most one per source) or
 * 'in_flight' (part of a batch being uploaded); batchId stays set on a retried batch so that it is
 * resent under the same id.
 */
@Entity(
    tableName = "pending_reports",
    indices = [
        Index(value = ["observationId"], unique = true),
        Index(value = ["sourceKey", "slot"], unique = true),
        Index(value = ["slot", "nextAttemptElapsedRealtimeMs"]),
        Index(value = ["batchId"])
    ]
)
data class PendingReport(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val observationId: String,
    val sourceKey: String,
    val slot: String,
    val batchId: String? = null,
    val eidHex: String,
    val payloadBase64: String,
    val sealed: Boolean,
    val rssi: Int,
    val latitude: Double? = null,
    val longitude: Double? = null,
    val locationAccuracyMeters: Double? = null,
    val locationSource: String,
    val locationIsMock: Boolean,
    val clientSeenAt: String,
    val failedAttempts: Int = 0,
    val createdElapsedRealtimeMs: Long,
    val createdWallTimeMs: Long,
    val bootAnchor: String,
    val expiresElapsedRealtimeMs: Long,
    val nextAttemptElapsedRealtimeMs: Long,
)
