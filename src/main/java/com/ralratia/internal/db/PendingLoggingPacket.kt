/*
 * Room entity for one stored packet: a Base64 payload, elapsed-realtime capture and queue times,
 * signal strength, sealed flag, boot anchor, optional location and optional batch number.
 */
package com.ralratia.internal.db

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The composite index lets queries filter on batchSeq and sealed and order by capture time without
 * a separate sort.
 */
@Entity(
    tableName = "pending_logging_packets",
    indices = [
        Index(value = ["batchSeq"]),
        Index(value = ["batchSeq", "sealed", "capturedElapsedRealtimeMs"]),
        Index(value = ["bootAnchor"])
    ]
)
/**
 * With id left at 0, Room generates the key on insert; each location field and batchSeq may
 * independently be null.
 */
data class PendingLoggingPacket(
    @PrimaryKey(autoGenerate = true) val id: Long = 0L,
    val capturedElapsedRealtimeMs: Long,
    val payloadBase64: String,
    val rssiDbm: Int = 127,
    val sealed: Boolean,
    val bootAnchor: String,
    val queuedAtElapsedRealtimeMs: Long,
    val locationLatitude: Double? = null,
    val locationLongitude: Double? = null,
    val locationAccuracyMeters: Double? = null,
    val locationSource: String? = null,
    val locationIsMock: Boolean? = null,
    val batchSeq: Long? = null,
)
