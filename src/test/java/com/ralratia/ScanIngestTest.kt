/*
 * Tests the ingest path for host-submitted frames. Duplicate EIDs within the dedup window are
 * dropped. Scan-log rows come newest first with a time and status, and events are emitted. The log
 * keeps at most 100 rows, malformed input and host input under LIBRARY_SCAN are ignored, and an
 * explicit location beats the device's last-known fix.
 */
package com.ralratia

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import com.google.gson.JsonParser
import com.ralratia.model.ScanEvent
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanIngestTest {
    @After fun tearDown() = Sdk.reset()

    private fun logs() = PassportClient.scanLogs.value

    @Test
    fun framesAreDedupedLoggedAndEmitted() {
        val backend = Sdk.start()
        // Uploads fail and wait a minute on the paused clock, so the rows stay "Queued".
        repeat(2) { backend.reportAnswers += MockResponse().setResponseCode(500) }
        val events = CopyOnWriteArrayList<ScanEvent>()
        val collector = CoroutineScope(Dispatchers.IO).apply { launch { PassportClient.scanEvents.collect { events += it } } }
        // Waits until the collector has subscribed, so the frames emitted below reach it.
        Sdk.await("collector") { PassportClient._scanEvents.subscriptionCount.value == 1 }

        PassportClient.submitServiceData(Sdk.frame(1), -50)
        Sdk.await("first row") { logs().size == 1 }
        // Repeats EID 1 within the dedup window, so it adds no row and no event.
        PassportClient.submitServiceData(Sdk.frame(1), -51) // same EID within the window
        // Sdk.scanResult reports rssi -61, which the second row below shows.
        PassportClient.submitScanResult(Sdk.scanResult(Sdk.frame(2, type = 2)))
        Sdk.await("second row") { logs().size == 2 }

        // Rows are newest first: EID 2, then EID 1. Each prefix is the first 4 EID bytes in hex.
        assertEquals(listOf("02020202", "01010101"), logs().map { it.eidPrefix })
        assertEquals(listOf(-61, -50), logs().map { it.rssi })
        assertTrue(logs().all { it.status == "Queued" && it.time.matches(Regex("\\d\\d:\\d\\d:\\d\\d")) })
        Sdk.await("events") { events.size == 2 }
        assertEquals(listOf(Sdk.eidHex(1), Sdk.eidHex(2)), events.map { it.eidHex })
        // Both frames are marked reported even though their uploads failed.
        assertTrue(events.all { it.reported })
        collector.cancel()

        // Frames 3 to 102 add 100 more distinct EIDs, 102 in all, to a log that holds at most 100.
        for (eid in 3..102) PassportClient.submitServiceData(Sdk.frame(eid), -50)
        Sdk.await("a full log") { logs().size == 100 }
        // Sleeping before the check shows the log stays at 100 rather than growing late.
        Thread.sleep(300)
        assertEquals(100, logs().size)
    }

    @Test
    fun rejectedInputsChangeNothing() {
        Sdk.start()
        // Cutting the 23-byte frame to 22 bytes makes it too short.
        PassportClient.submitServiceData(Sdk.frame(1).copyOf(22), -50)
        // Frame type 3 is rejected.
        PassportClient.submitServiceData(Sdk.frame(1, type = 3), -50)
        // A scan result with no service data under the UUID is ignored.
        PassportClient.submitScanResult(Sdk.scanResult(null))
        PassportClient.submitServiceData(Sdk.frame(9), -50)
        Sdk.await("the valid frame's row") { logs().isNotEmpty() }
        // Only frame 9 makes a row, so none of the three rejected inputs left a trace.
        assertEquals(listOf("09090909"), logs().map { it.eidPrefix })

        Sdk.reset()
        // Under LIBRARY_SCAN, host submissions are ignored, so nothing is queued or logged.
        Sdk.start(PassportConfig.ScanSource.LIBRARY_SCAN)
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        PassportClient.submitScanResult(Sdk.scanResult(Sdk.frame(2)))
        Thread.sleep(300)
        assertEquals(0, PassportClient.reportStats.value.pendingCount + logs().size)
    }

    @Test
    fun explicitLocationWinsOverTheDevicesFix() {
        // Grants location access and caches a GPS fix at latitude 1.0 for the device fallback.
        shadowOf(Sdk.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 1.0; longitude = 1.0; accuracy = 5f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(Sdk.app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        val backend = Sdk.start()
        PassportClient.submitServiceData(Sdk.frame(1), -50)
        // The explicit location at latitude 2.0 must be used instead of the cached fix.
        PassportClient.submitServiceData(Sdk.frame(2), -50, Location("host").apply { latitude = 2.0; longitude = 2.0 })
        Sdk.await("both accepted") { logs().count { it.status == "Accepted" } == 2 }
        // Maps each uploaded report's first EID byte in hex to its latitude. For example, frame 1
        // gives "01", paired with the device fix's 1.0.
        val latitudes = backend.seen("/v1/reports/batch").flatMap {
            JsonParser.parseString(it.text).asJsonObject.getAsJsonArray("reports")
                .map { r -> r.asJsonObject.get("eid").asString.take(2) to r.asJsonObject.get("latitude").asDouble }
        }.toMap()
        assertEquals(mapOf("01" to 1.0, "02" to 2.0), latitudes)
    }
}
