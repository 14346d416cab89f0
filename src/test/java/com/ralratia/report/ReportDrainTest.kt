/*
 * Drives the report queue end to end against the fake backend's /v1/reports/batch path. It covers
 * an upload's headers, the retry schedule after errors, drops and expiry, the checks made by
 * enqueue, and recovery of rows left from an earlier run. BOOT_COUNT is set to 5 before each test;
 * rows tagged boot-5 are then treated as this boot's and rows tagged boot-4 as another boot's.
 * Retries wait on the simulated clock, so the tests advance it and count the batch ids the backend
 * has seen.
 */
package com.ralratia.report

import android.provider.Settings
import com.google.gson.JsonParser
import com.ralratia.FakeBackend
import com.ralratia.PassportClient
import com.ralratia.Sdk
import com.ralratia.internal.db.PassportDatabase
import com.ralratia.internal.prefs.PassportPrefs
import com.ralratia.pendingReport
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReportDrainTest {
    @Before fun bootCount() {
        Settings.Global.putInt(Sdk.app.contentResolver, Settings.Global.BOOT_COUNT, 5)
    }

    @After fun tearDown() = Sdk.reset()

    private fun stats() = PassportClient.reportStats.value

    /**
     * Reads batch_id from each JSON upload body, in arrival order.
     */
    private fun batchIds(backend: FakeBackend) = backend.seen("/v1/reports/batch")
        .map { JsonParser.parseString(it.text).asJsonObject.get("batch_id").asString }

    private fun status(code: Int) = MockResponse().setResponseCode(code)

    @Test
    fun queuedReportIsUploadedSignedAndAccepted() {
        val backend = Sdk.start()
        Sdk.submitAndWait()
        val upload = backend.seen("/v1/reports/batch").single()
        assertEquals("Bearer tok-1", upload.headers["Authorization"])
        assertTrue(upload.headers["X-Signature"]!!.isNotEmpty())
        Sdk.await("stats") { stats().uploadedReportCount == 1 && stats().pendingCount == 0 }
    }

    @Test
    fun failedBatchIsResentUnderItsIdAfterRetryAfterThenBackoff() {
        val backend = Sdk.start()
        backend.reportAnswers += status(429).setHeader("Retry-After", "30")
        backend.reportAnswers += status(500)
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("first try") { batchIds(backend).size == 1 }
        Sdk.advanceClock(29_000)
        Thread.sleep(400)
        // 29 s after the 429 no second request has gone out; the one at 30 s meets Retry-After
        // exactly.
        assertEquals(1, batchIds(backend).size)
        Sdk.advanceClock(1_000)
        Sdk.await("after Retry-After") { batchIds(backend).size == 2 }
        Sdk.advanceClock(59_000)
        Thread.sleep(400)
        // After the 500 the wait is 60 s: 59 s sends nothing, and the next second brings the third
        // try.
        assertEquals(2, batchIds(backend).size)
        Sdk.advanceClock(1_000) // the first backoff offset
        Sdk.await("accepted") { stats().uploadedReportCount == 1 }
        // All three tries used one batch id.
        assertEquals(1, batchIds(backend).distinct().size)
        assertEquals(2, stats().uploadErrorCount)
    }

    @Test
    fun rejectedBatchIsDroppedAndOldReportsExpire() {
        val backend = Sdk.start()
        backend.reportAnswers += status(400)
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("dropped") { stats().droppedReportCount == 1 && stats().pendingCount == 0 }

        backend.reportAnswers += status(503)
        PassportClient.submitServiceData(Sdk.frame(2), -50)
        Sdk.await("second try failed") { batchIds(backend).size == 2 }
        // A single 300 s jump makes the report expire, and it is counted as expired instead of
        // being sent a third time.
        Sdk.advanceClock(300_000) // the retention, before the backoff ends
        Sdk.await("expired") { stats().expiredReportCount == 1 && stats().pendingCount == 0 }
        assertEquals(2, batchIds(backend).size)
    }

    @Test
    fun enqueueRefusesInvalidInputAndAFullQueue() = runBlocking {
        Sdk.start()
        val manager = PassportClient.reportManager
        // The payload is not hex here, and on the next line the EID is empty; both are refused.
        assertEquals(EnqueueResult.Invalid, manager.enqueue(Sdk.eidHex(1), "zz", -50, "t", null, null, false))
        assertEquals(EnqueueResult.Invalid, manager.enqueue("", "0102", -50, "t", null, null, false))
        val dao = PassportDatabase.getInstance(Sdk.app, PassportClient.prefs.databasePassphrase).pendingReportDao()
        // 50 shl 20 gives a 52,428,800-character payload. With expiry and next attempt at
        // Long.MAX_VALUE, these rows are neither sent nor expired during the test.
        for ((source, size) in listOf("big" to (50 shl 20), "small" to 4)) {
            dao.upsertLatest(pendingReport(source).copy(
                payloadBase64 = "A".repeat(size), bootAnchor = "boot-5",
                expiresElapsedRealtimeMs = Long.MAX_VALUE, nextAttemptElapsedRealtimeMs = Long.MAX_VALUE,
            ))
        }
        // A report without a source would add a new row, and finds the queue full.
        assertEquals(EnqueueResult.QueueFull, manager.enqueue(Sdk.eidHex(1), "0102", -50, "t", null, null, false))
        // Replacing a source's waiting report does not grow the queue.
        assertEquals(EnqueueResult.Queued, manager.enqueue(Sdk.eidHex(1), "0102", -50, "t", null, "small", false))
    }

    @Test
    fun startRecoversInFlightBatchesAndPurgesOtherBoots() = runBlocking {
        // The rows are written before Sdk.start, with the passphrase from PassportPrefs, so the
        // SDK opens the same database.
        val dao = PassportDatabase.getInstance(Sdk.app, PassportPrefs(Sdk.app).databasePassphrase).pendingReportDao()
        val now = android.os.SystemClock.elapsedRealtime()
        val live = pendingReport("a").copy(bootAnchor = "boot-5", expiresElapsedRealtimeMs = now + 60_000)
        val id = dao.upsertLatest(live)
        // The row is left in flight under a batch id, as if an upload had been cut off.
        dao.markInFlight(listOf(id), "batch-left-in-flight")
        dao.upsertLatest(pendingReport("b").copy(bootAnchor = "boot-4", expiresElapsedRealtimeMs = now + 60_000))
        val backend = Sdk.start()
        Sdk.await("recovered batch accepted") { stats().uploadedReportCount == 1 }
        assertEquals(listOf("batch-left-in-flight"), batchIds(backend))
        // The boot-4 row is dropped rather than sent, and the in-flight one is resent under its
        // old id.
        assertEquals(1, stats().droppedReportCount)
    }
}
