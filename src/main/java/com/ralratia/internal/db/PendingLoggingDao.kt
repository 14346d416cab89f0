/*
 * Declares the queries that move logging packets through storage. Packets are inserted unbatched,
 * the oldest unbatched ones with one sealed value are fetched and tagged with a batch sequence,
 * and a batch row is stored for them. Due batches are picked one at a time in sequence order, then
 * deferred with a growing attempt count or deleted along with their packets. Other queries find
 * packets and batches that are stale by capture time or carry another boot anchor.
 */
package com.ralratia.internal.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Transaction

@Dao
public interface PendingLoggingDao {
    @Insert
    public suspend fun insertPacket(packet: PendingLoggingPacket): Long

    @Query("SELECT COUNT(*) FROM pending_logging_packets WHERE batchSeq IS NULL")
    public suspend fun countUnbatched(): Int

    /**
     * Ties on capture time fall back to id, so the same packet is chosen on each call; null when
     * every packet is batched.
     */
    @Query(
        "SELECT id FROM pending_logging_packets " +
            "WHERE batchSeq IS NULL " +
            "ORDER BY capturedElapsedRealtimeMs, id " +
            "LIMIT 1"
    )
    public suspend fun oldestUnbatchedId(): Long?

    @Query(
        "SELECT sealed FROM pending_logging_packets " +
            "WHERE batchSeq IS NULL " +
            "ORDER BY capturedElapsedRealtimeMs, id " +
            "LIMIT 1"
    )
    /**
     * Reads sealed from the same oldest unbatched packet that oldestUnbatchedId picks.
     */
    public suspend fun oldestUnbatchedSealed(): Boolean?

    @Query(
        "SELECT * FROM pending_logging_packets " +
            "WHERE batchSeq IS NULL AND sealed = :sealed " +
            "ORDER BY capturedElapsedRealtimeMs, id " +
            "LIMIT :limit"
    )
    public suspend fun fetchUnbatched(sealed: Boolean, limit: Int): List<PendingLoggingPacket>

    /**
     * Setting batchSeq removes these packets from every batchSeq IS NULL query above.
     */
    @Query("UPDATE pending_logging_packets SET batchSeq = :batchSeq WHERE id IN (:ids)")
    public suspend fun markBatched(ids: List<Long>, batchSeq: Long)

    @Insert
    public suspend fun insertBatch(batch: PendingLoggingBatch): Long

    /** The highest batch sequence stored; null when no batch is. */
    @Query("SELECT MAX(batchSeq) FROM pending_logging_batches")
    public suspend fun maxBatchSeq(): Long?

    @Query(
        "SELECT * FROM pending_logging_batches " +
            "WHERE nextAttemptElapsedRealtimeMs <= :now " +
            "ORDER BY batchSeq " +
            "LIMIT 1"
    )
    /**
     * Returns the lowest batchSeq that is due: with now 5000, batch 3 (next attempt 6000) and
     * batch 4 (next attempt 4000), batch 4 is returned.
     */
    public suspend fun fetchDueBatch(now: Long): PendingLoggingBatch?

    @Query(
        "UPDATE pending_logging_batches " +
            "SET nextAttemptElapsedRealtimeMs = :nextAttemptAt, attemptCount = attemptCount + 1 " +
            "WHERE batchSeq = :batchSeq"
    )
    /**
     * Increments attemptCount in the same statement that moves the next attempt time.
     */
    public suspend fun deferBatch(batchSeq: Long, nextAttemptAt: Long)

    @Query("DELETE FROM pending_logging_packets WHERE batchSeq = :batchSeq")
    public suspend fun deletePacketsForBatch(batchSeq: Long): Int

    @Query("DELETE FROM pending_logging_batches WHERE batchSeq = :batchSeq")
    public suspend fun deleteBatch(batchSeq: Long): Int

    // Removes all packets that belong to a batch and then the batch record itself;
    // returns the number of deleted packets.
    @Transaction
    public suspend fun deleteBatchAndPackets(batchSeq: Long): Int {
        // Both deletes run in one transaction, so a failure rolls back both.
        val deleted = deletePacketsForBatch(batchSeq)
        deleteBatch(batchSeq)
        return deleted
    }

    @Query("DELETE FROM pending_logging_packets WHERE id IN (:ids)")
    public suspend fun deletePacketsByIds(ids: List<Long>): Int

    @Query(
        "SELECT id FROM pending_logging_packets " +
            "WHERE batchSeq IS NULL AND capturedElapsedRealtimeMs < :cutoff"
    )
    public suspend fun staleUnbatchedIds(cutoff: Long): List<Long>

    // Batches whose newest captured packet is older than the cutoff.
    @Query(
        "SELECT b.batchSeq FROM pending_logging_batches b " +
            "JOIN pending_logging_packets p ON p.batchSeq = b.batchSeq " +
            "GROUP BY b.batchSeq " +
            "HAVING MAX(p.capturedElapsedRealtimeMs) < :cutoff"
    )
    /**
     * The inner join skips batches with no packets, so such batches are never reported stale.
     */
    public suspend fun staleBatchSeqs(cutoff: Long): List<Long>

    // Rows stamped with a boot anchor other than the given one.
    @Query("SELECT DISTINCT id FROM pending_logging_packets WHERE bootAnchor <> :bootAnchor")
    public suspend fun packetIdsFromOtherBoots(bootAnchor: String): List<Long>

    @Query("SELECT DISTINCT batchSeq FROM pending_logging_batches WHERE bootAnchor <> :bootAnchor")
    public suspend fun batchSeqsFromOtherBoots(bootAnchor: String): List<Long>
}
