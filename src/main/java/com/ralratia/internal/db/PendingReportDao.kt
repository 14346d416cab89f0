/*
 * Stores the report queue in pending_reports, where each row sits in one of two slots:
 * 'pending_latest' while it waits and 'in_flight' once a batch has claimed it. A row is ready when
 * its nextAttemptElapsedRealtimeMs is at or before the caller's now. markInFlight claims ready
 * rows under a batchId. requeue puts a row back to wait with a new failure count and time, and
 * deleteByIds removes rows. Every slot change is guarded by the row's current slot, so the
 * returned counts show how many rows actually moved.
 */
package com.ralratia.internal.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PendingReportDao {
    // Replaces the source's waiting report, if any, through the (sourceKey, slot) unique index.
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertLatest(report: PendingReport): Long

    /**
     * LIMIT 1 returns at most one row, and null when the source has none waiting.
     */
    @Query("SELECT * FROM pending_reports WHERE sourceKey=:sourceKey AND slot='pending_latest' LIMIT 1")
    suspend fun findPending(sourceKey: String): PendingReport?

    @Query("SELECT COUNT(*) FROM pending_reports WHERE sourceKey=:sourceKey AND slot='pending_latest'")
    suspend fun hasPending(sourceKey: String): Int

    /**
     * Rows due exactly at now count as ready. The oldest are fetched first, and id breaks ties
     * between rows created at the same millisecond, so the order is stable.
     */
    @Query(
        "SELECT * FROM pending_reports WHERE slot='pending_latest' AND nextAttemptElapsedRealtimeMs<=:now " +
            "ORDER BY createdElapsedRealtimeMs,id LIMIT :limit"
    )
    suspend fun fetchReady(now: Long, limit: Int): List<PendingReport>

    /**
     * Uses the same readiness and order as fetchReady, further narrowed to rows whose sealed flag
     * matches.
     */
    @Query(
        "SELECT * FROM pending_reports WHERE slot='pending_latest' AND sealed=:sealed AND " +
            "nextAttemptElapsedRealtimeMs<=:now ORDER BY createdElapsedRealtimeMs,id LIMIT :limit"
    )
    suspend fun fetchReadyBySealed(now: Long, sealed: Boolean, limit: Int): List<PendingReport>

    /**
     * Matches waiting rows that still carry a batchId, which requeue may leave on them.
     */
    @Query(
        "SELECT * FROM pending_reports WHERE slot='pending_latest' AND batchId=:batchId AND " +
            "nextAttemptElapsedRealtimeMs<=:now ORDER BY createdElapsedRealtimeMs,id LIMIT :limit"
    )
    suspend fun fetchReadyBatch(batchId: String, now: Long, limit: Int): List<PendingReport>

    /**
     * Takes no limit, so every in-flight row of the batch is returned.
     */
    @Query("SELECT * FROM pending_reports WHERE slot='in_flight' AND batchId=:batchId ORDER BY createdElapsedRealtimeMs,id")
    suspend fun fetchInFlightBatch(batchId: String): List<PendingReport>

    @Query("SELECT * FROM pending_reports WHERE slot='in_flight' ORDER BY createdElapsedRealtimeMs,id")
    suspend fun fetchAllInFlight(): List<PendingReport>

    /**
     * Checks both slots, so in-flight rows past their expiry are returned too.
     */
    @Query("SELECT * FROM pending_reports WHERE expiresElapsedRealtimeMs<=:now")
    suspend fun fetchExpired(now: Long): List<PendingReport>

    /**
     * The elapsed-realtime fields of these rows were measured on a clock that restarts at each
     * boot.
     */
    @Query("SELECT * FROM pending_reports WHERE bootAnchor<>:bootAnchor")
    suspend fun fetchFromOtherBoots(bootAnchor: String): List<PendingReport>

    @Query("SELECT COUNT(*) FROM pending_reports")
    suspend fun count(): Int

    /**
     * Sums the text lengths of each row plus 256 for its other columns. For example, a single row
     * whose lengths add up to 400 gives 656. COALESCE turns the NULL sum of an empty table into 0.
     */
    @Query(
        "SELECT COALESCE(SUM(length(observationId)+length(sourceKey)+length(COALESCE(batchId,''))+" +
            "length(eidHex)+length(payloadBase64)+length(locationSource)+length(clientSeenAt)+" +
            "length(bootAnchor)+256),0) FROM pending_reports"
    )
    suspend fun estimatedBytes(): Long

    /**
     * Only rows still waiting move, so the count can be lower than ids.size when some ids have
     * gone or are already in flight.
     */
    @Query("UPDATE pending_reports SET slot='in_flight',batchId=:batchId WHERE id IN (:ids) AND slot='pending_latest'")
    suspend fun markInFlight(ids: List<Long>, batchId: String): Int

    /**
     * Acts only on in-flight rows and returns 0 for a row that has been deleted or is already
     * waiting. A null batchId clears it.
     */
    @Query(
        "UPDATE pending_reports SET slot='pending_latest',batchId=:batchId,failedAttempts=:failedAttempts," +
            "nextAttemptElapsedRealtimeMs=:nextAttemptAt WHERE id=:id AND slot='in_flight'"
    )
    suspend fun requeue(id: Long, batchId: String?, failedAttempts: Int, nextAttemptAt: Long): Int

    /**
     * Detaches waiting rows from the listed batches, so fetchReadyBatch stops matching them.
     */
    @Query("UPDATE pending_reports SET batchId=NULL WHERE slot='pending_latest' AND batchId IN (:batchIds)")
    suspend fun clearPendingBatchIds(batchIds: List<String>)

    /**
     * Deletes in either slot.
     */
    @Query("DELETE FROM pending_reports WHERE id IN (:ids)")
    suspend fun deleteByIds(ids: List<Long>): Int
}
