/*
 * Exercises the two DAOs of PassportDatabase directly under Robolectric, without the SDK's
 * managers. Report rows go through upsert, in-flight marking, requeue, expiry and the boot purge,
 * and logging packets go through batching, deferral, staleness and deletion. Each test opens the
 * instance with the same key. Sdk.reset after each test closes it, so no rows or open handles
 * carry over between tests.
 */
package com.ralratia.internal.db

import com.ralratia.Sdk
import com.ralratia.pendingReport
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DatabaseTest {
    private val key = ByteArray(32) { 7 }

    @After fun tearDown() = Sdk.reset()

    /**
     * Queued time equals captured time and every packet carries boot-1, so later lookups with
     * boot-2 treat each packet as from another boot.
     */
    private fun packet(captured: Long, sealed: Boolean = false) = PendingLoggingPacket(
        capturedElapsedRealtimeMs = captured, payloadBase64 = "AA==", rssiDbm = -50, sealed = sealed,
        bootAnchor = "boot-1", queuedAtElapsedRealtimeMs = captured,
    )

    @Test
    fun reopensThroughSchemaValidationAndKeepsRows() = runBlocking {
        PassportDatabase.getInstance(Sdk.app, key).pendingReportDao().upsertLatest(pendingReport("a"))
        Sdk.reset() // closes the instance; the next getInstance opens the file again and validates it
        val dao = PassportDatabase.getInstance(Sdk.app, key).pendingReportDao()
        assertEquals("obs-a", dao.findPending("a")?.observationId)
    }

    @Test
    fun reportRowsMoveBetweenSlots() = runBlocking {
        val dao = PassportDatabase.getInstance(Sdk.app, key).pendingReportDao()
        dao.upsertLatest(pendingReport("a", "old"))
        dao.upsertLatest(pendingReport("a", "new")) // one waiting report per source
        dao.upsertLatest(pendingReport("b").copy(sealed = true))
        // The old report for a was replaced by new, and b is sealed, so the unsealed query returns
        // only new.
        assertEquals(listOf("new"), dao.fetchReadyBySealed(10, false, 50).map { it.observationId })
        val id = dao.findPending("a")!!.id
        assertEquals(1, dao.markInFlight(listOf(id), "batch-1"))
        // A row marked in flight no longer counts as pending for its source.
        assertEquals(0, dao.hasPending("a"))
        assertEquals(listOf(id), dao.fetchInFlightBatch("batch-1").map { it.id })
        assertEquals(1, dao.requeue(id, "batch-1", 2, 500))
        // Requeue matches only rows in flight under batch-1, so the second call changes nothing.
        assertEquals(0, dao.requeue(id, "batch-1", 2, 500)) // no longer in flight
        assertEquals(emptyList<PendingReport>(), dao.fetchReadyBatch("batch-1", 499, 50))
        // The requeued row keeps batch-1 and becomes ready exactly at 500: 499 returns nothing.
        // The 2 passed to requeue is stored as its failed attempts.
        assertEquals(2, dao.fetchReadyBatch("batch-1", 500, 50).single().failedAttempts)
        dao.clearPendingBatchIds(listOf("batch-1"))
        assertNull(dao.findPending("a")!!.batchId)
        assertEquals(2, dao.fetchExpired(1_000).size)
        assertEquals(2, dao.deleteByIds(dao.fetchFromOtherBoots("boot-2").map { it.id }))
        assertEquals(0, dao.count())
        assertEquals(0L, dao.estimatedBytes())
    }

    @Test
    fun loggingPacketsBatchAndDeleteTogether() = runBlocking {
        val dao = PassportDatabase.getInstance(Sdk.app, key).pendingLoggingDao()
        val first = dao.insertPacket(packet(100))
        dao.insertPacket(packet(200))
        dao.insertPacket(packet(50, sealed = true))
        assertEquals(true, dao.oldestUnbatchedSealed())
        val open = dao.fetchUnbatched(false, 256)
        assertEquals(listOf(100L, 200L), open.map { it.capturedElapsedRealtimeMs })
        dao.markBatched(open.map { it.id }, 7)
        dao.insertBatch(PendingLoggingBatch(batchSeq = 7, bodyBase64 = "AA==", packetCount = 2, sealed = false,
            bootAnchor = "boot-1", createdElapsedRealtimeMs = 300, nextAttemptElapsedRealtimeMs = 300))
        assertEquals(1, dao.countUnbatched())
        assertNull(dao.fetchDueBatch(299))
        // Deferring moves the next attempt to 900 and counts one attempt.
        dao.deferBatch(7, 900)
        assertEquals(1, dao.fetchDueBatch(900)!!.attemptCount)
        // The batch's newest packet was captured at 200, so a cutoff of 201 finds the batch stale
        // and a cutoff of 200 does not.
        assertEquals(listOf(7L), dao.staleBatchSeqs(201))
        assertEquals(emptyList<Long>(), dao.staleBatchSeqs(200))
        assertEquals(listOf(7L), dao.batchSeqsFromOtherBoots("boot-2"))
        // The returned 2 matches the two packets of batch 7.
        assertEquals(2, dao.deleteBatchAndPackets(7))
        assertNull(dao.fetchDueBatch(Long.MAX_VALUE))
        // Ids are consecutive, so first + 2 is the sealed packet captured at 50, the only
        // unbatched one older than 51.
        assertEquals(listOf(first + 2), dao.staleUnbatchedIds(51))
        assertEquals(1, dao.deletePacketsByIds(dao.packetIdsFromOtherBoots("boot-2")))
        assertNull(dao.oldestUnbatchedId())
    }
}
