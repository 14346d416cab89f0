/*
 * Sends frames through submitServiceData into the data logging queue and checks what reaches the
 * fake backend's /v1/logging/ paths. Each body is decoded so its count, time deltas, RSSIs and
 * location flag can be compared. Each step advances the simulated clock through tick and then
 * waits for the running total of logging requests. The tests cover batching by frame type, the
 * location quota, how answers decide between delete, drop and resend, a deferred batch surviving
 * shutdown, and the queue cap with stale and other-boot purging.
 */
package com.ralratia.logging

import android.location.Location
import android.os.SystemClock
import com.ralratia.FakeBackend
import com.ralratia.PassportClient
import com.ralratia.Sdk
import com.ralratia.Seen
import com.ralratia.internal.db.PassportDatabase
import com.ralratia.internal.db.PendingLoggingPacket
import java.nio.ByteBuffer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLoggingTest {
    @After fun tearDown() = Sdk.reset()

    private fun logged(backend: FakeBackend) = backend.seen.filter { it.path.startsWith("/v1/logging/") }

    private fun stats() = PassportClient.dataLoggingStats.value

    /** count, deltas, RSSIs and whether a location is attached, read by the wire-format-5 layout. */
    private fun decode(batch: Seen): List<Any> {
        val buf = ByteBuffer.wrap(batch.body)
        // The body starts with the version byte 5 and a flags byte. Bit 0 of the flags marks a
        // 25-byte location block after the two-byte packet count at offset 38.
        assertEquals(5, buf.get().toInt())
        val flags = buf.get().toInt()
        buf.position(38)
        val count = buf.short.toInt()
        if (flags and 1 != 0) buf.position(buf.position() + 25)
        val packets = (1..count).map {
            // Each packet is read as 23 skipped bytes, then a one-byte RSSI and a four-byte
            // big-endian delta, so each pair holds the RSSI first.
            buf.position(buf.position() + 23)
            buf.get().toInt() to buf.int
        }
        return listOf(count, packets.map { it.second }, packets.map { it.first }, flags and 1 == 1)
    }

    /**
     * The fix is stamped with the current simulated elapsed time, so it is as fresh as the frame
     * it goes with.
     */
    private fun fix() = Location("host").apply {
        latitude = 48.0; longitude = 11.0; accuracy = 4f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }

    /** Lets the one-second tick run an upload, past the two-second upload throttle. */
    private fun tick(backend: FakeBackend, requests: Int) {
        // requests is the running total, so callers count every earlier logging request too.
        Sdk.advanceClock(2_000)
        Sdk.await("$requests logging requests") { logged(backend).size == requests }
    }

    @Test
    fun framesGoOutInBatchesByTypeWithDeltasAndRssi() {
        val backend = Sdk.start()
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("captured") { stats().pendingCount == 1 }
        Sdk.advanceClock(250)
        PassportClient.submitServiceData(Sdk.frame(1), -60) // a repeat is logged too
        PassportClient.submitServiceData(Sdk.frame(3, type = 2), -70)
        Sdk.await("captured") { stats().pendingCount == 3 }
        tick(backend, 1)
        tick(backend, 2)
        val (open, sealed) = logged(backend)
        assertEquals("/v1/logging/batch", open.path)
        // One tick sends one batch. The two type-1 frames go together, with deltas 0 and 250 from
        // the first of them, and the type-2 frame follows alone on the sealed path.
        assertEquals(listOf(2, listOf(0, 250), listOf(-50, -60), false), decode(open))
        assertEquals("/v1/logging/sealed-batch", sealed.path)
        assertEquals(listOf(1, listOf(0), listOf(-70), false), decode(sealed))
        Sdk.await("stats") { stats().uploadedPacketCount == 3 && stats().pendingCount == 0 }
    }

    @Test
    fun aLocationIsAttachedOncePerQuota() {
        val backend = Sdk.start()
        PassportClient.submitServiceData(Sdk.frame(1), -50, fix())
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 1)
        PassportClient.submitServiceData(Sdk.frame(2), -50, fix())
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 2)
        // The second fix came about 2 s after the first and got no location; the third, about 64 s
        // after the first, gets one again.
        Sdk.advanceClock(60_000)
        PassportClient.submitServiceData(Sdk.frame(3), -50, fix())
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 3)
        assertEquals(listOf(true, false, true), logged(backend).map { decode(it)[3] })
    }

    @Test
    fun answersDecideBetweenDeleteDropAndResend() {
        val backend = Sdk.start()
        backend.loggingAnswers += MockResponse().setResponseCode(429).setHeader("Retry-After", "5")
        backend.loggingAnswers += MockResponse().setStatus("not HTTP") // a transport error
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 1)
        Sdk.advanceClock(3_000)
        tick(backend, 2) // 5 s after the 429
        Thread.sleep(1_500)
        // Simulated time stands still during the real sleep, so no retry goes out right after the
        // transport error.
        assertEquals(2, logged(backend).size)
        tick(backend, 3) // 2 s after the transport error; 202
        Sdk.await("uploaded") { stats().uploadedPacketCount == 1 }
        // All three requests carried the same body, the one batch being resent.
        assertEquals(1, logged(backend).map { it.body.toList() }.distinct().size)

        backend.loggingAnswers += MockResponse().setResponseCode(400)
        PassportClient.submitServiceData(Sdk.frame(2), -50)
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 4)
        Sdk.advanceClock(120_000)
        Thread.sleep(1_500)
        assertEquals(4, logged(backend).size)
        // The 400 drops the batch without a retry, even 120 s later. The three errors counted are
        // the 429, the transport error and the 400.
        assertEquals(listOf(0, 1, 3), listOf(stats().pendingCount, stats().uploadedPacketCount, stats().uploadErrorCount))
    }

    @Test
    fun aBatchDeferredBeforeShutdownIsResentAfterInitAlongsideANewOne() {
        val backend = Sdk.start()
        backend.loggingAnswers += MockResponse().setResponseCode(503)
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("captured") { stats().pendingCount == 1 }
        tick(backend, 1)
        Sdk.await("deferred for 60 s") { stats().uploadErrorCount == 1 }
        PassportClient.shutdown()
        Sdk.start(backend = backend) // the same database: the deferred batch is still stored
        PassportClient.submitServiceData(Sdk.frame(2), -50)
        tick(backend, 2) // the new frame's batch
        Sdk.advanceClock(60_000)
        tick(backend, 3) // the stored batch, resent
        // The stored batch comes third, after the new frame's, with the same body that was sent
        // before shutdown.
        assertEquals(logged(backend)[0].body.toList(), logged(backend)[2].body.toList())
        Sdk.await("uploaded") { stats().uploadedPacketCount == 2 && stats().pendingCount == 0 }
    }

    @Test
    fun queueCapEvictsTheOldestAndStaleAndOtherBootPacketsAreDiscarded() = runBlocking {
        Sdk.start()
        // The client's own manager is stopped, so only this one, with a settable clock and the
        // fixed boot-1, works on the queue.
        PassportClient.dataLoggingManager.stop()
        val dao = PassportDatabase.getInstance(Sdk.app, PassportClient.prefs.databasePassphrase).pendingLoggingDao()
        var clock = 10_000_000L
        val manager = DataLoggingManager(dao, PassportClient.apiClient, CoroutineScope(Dispatchers.IO), { clock }, { "boot-1" })
        val payload = Sdk.frame(1)
        repeat(5_001) { manager.capture(payload, false, capturedElapsedRealtimeMs = clock + it) }
        assertEquals(5_000, dao.countUnbatched())
        assertEquals(1, manager.stats.value.droppedPacketCount)
        // The captures run from clock to clock + 5,000; the cap of 5,000 evicts the one at clock
        // and counts it as dropped.
        assertEquals(clock + 1, dao.fetchUnbatched(false, 1).single().capturedElapsedRealtimeMs)

        dao.insertPacket(PendingLoggingPacket(capturedElapsedRealtimeMs = clock + 10_000, payloadBase64 = "AA==",
            sealed = false, bootAnchor = "boot-0", queuedAtElapsedRealtimeMs = clock))
        manager.capture(payload, false, capturedElapsedRealtimeMs = clock + 10_000) // evicts one more
        // The loop's newest packet, at 10,005,000, is now 3,600,001 ms old, just over an hour. The
        // two at 10,010,000 are 3,595,001 ms old.
        clock += 3_605_001L // the 4,999 older packets are now over an hour old, the last two are not
        manager.runOnce()
        assertEquals(4_999, manager.stats.value.discardedStalePacketCount)
        // Only this boot's fresh packet is left to upload.
        assertEquals(1, manager.stats.value.uploadedPacketCount)
        // The boot-0 packet is gone as well, although its time is fresh.
        assertEquals(0, dao.countUnbatched())
    }
}
