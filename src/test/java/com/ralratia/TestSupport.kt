package com.ralratia

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import com.google.gson.JsonParser
import com.ralratia.internal.db.PassportDatabase
import com.ralratia.internal.prefs.PassportPrefs
import com.ralratia.stubs.keystore.AndroidKeyStoreStub
import java.time.Duration
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemClock

/** A request the fake backend received, with its body read out. */
class Seen(val path: String, val headers: okhttp3.Headers, val body: ByteArray) {
    val text get() = String(body)
}

/** The backend on a MockWebServer: tokens, config, reports with its own token accepted in full, logging 202. */
class FakeBackend(private val tokenPrefix: String = "tok") : Dispatcher() {
    val server = MockWebServer().also { it.dispatcher = this; it.start() }
    val seen = CopyOnWriteArrayList<Seen>()
    val tokensIssued = AtomicInteger()
    @Volatile var config = """{"config":{"flush_interval_ms":100}}"""
    /** Answers to use, in order, before the defaults. */
    val reportAnswers = ConcurrentLinkedQueue<MockResponse>()
    val loggingAnswers = ConcurrentLinkedQueue<MockResponse>()

    val url get() = server.url("/").toString()

    fun seen(path: String) = seen.filter { it.path == path }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val item = Seen(request.path ?: "", request.headers, request.body.clone().readByteArray())
        seen += item
        return when (item.path) {
            "/v1/config" -> json(config)
            "/v1/auth/anonymous" -> json("""{"token":"$tokenPrefix-${tokensIssued.incrementAndGet()}"}""")
            "/v1/reports/batch" -> reportAnswers.poll()
                ?: MockResponse().setResponseCode(401).takeUnless { item.headers["Authorization"].orEmpty().startsWith("Bearer $tokenPrefix-") }
                ?: json(
                """{"accepted_observation_ids":[${observationIds(item).joinToString(",") { "\"$it\"" }}]}"""
            )
            else -> loggingAnswers.poll() ?: MockResponse().setResponseCode(202)
        }
    }

    fun observationIds(item: Seen): List<String> =
        JsonParser.parseString(item.text).asJsonObject.getAsJsonArray("reports")
            .map { it.asJsonObject.get("observation_id").asString }

    companion object {
        fun json(body: String) = MockResponse().setHeader("Content-Type", "application/json").setBody(body)
    }
}

object Sdk {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /**
     * Marks the app debuggable (unless told not to), registers the keystore stand-in and inits
     * the SDK against a fresh fake backend, with a short flush interval already kept.
     */
    fun start(
        source: PassportConfig.ScanSource = PassportConfig.ScanSource.HOST_SCAN,
        debuggable: Boolean = true,
        backend: FakeBackend = FakeBackend(),
        builder: PassportConfig.Builder.() -> Unit = {},
    ): FakeBackend {
        if (debuggable) app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        AndroidKeyStoreStub.register()
        PassportPrefs(app).flushIntervalMs = 100
        PassportClient.init(
            app,
            PassportConfig.Builder().scanSource(source).debugServerUrl(backend.url).apply(builder).build(),
        )
        return backend
    }

    /** Shuts the SDK down and forgets the database and keys, as a new process on a new device. */
    fun reset() {
        PassportClient.shutdown()
        val field = PassportDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as PassportDatabase?)?.close()
        field.set(null, null)
        AndroidKeyStoreStub.clear()
    }

    /** Submits one frame (HOST_SCAN) and waits until its scan-log row is "Accepted". */
    fun submitAndWait(eidByte: Int = 1) {
        PassportClient.submitServiceData(frame(eidByte), -50)
        await("report accepted") { PassportClient.scanLogs.value.any { it.eidPrefix == eidHex(eidByte).take(8) && it.status == "Accepted" } }
    }

    fun advanceClock(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    /** Waits, in real time, until [condition] holds. */
    fun await(what: String, timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** A frame: type byte, a 16-byte EID of [eidByte], 6 opaque bytes. */
    fun frame(eidByte: Int, type: Int = 1) =
        ByteArray(23) { i -> if (i == 0) type.toByte() else if (i <= 16) eidByte.toByte() else 0x55 }

    /** Raw advertising bytes: flags, then service data of 0xFCB1 carrying [frame]. */
    fun scanResult(frame: ByteArray?): ScanResult {
        val serviceData = frame?.let { byteArrayOf((3 + it.size).toByte(), 0x16, 0xB1.toByte(), 0xFC.toByte()) + it }
        val record = ScanRecord.parseFromBytes(byteArrayOf(2, 1, 6) + (serviceData ?: byteArrayOf()))
        val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:01")
        return ScanResult(device, record, -61, SystemClock.elapsedRealtimeNanos())
    }

    fun eidHex(eidByte: Int) = "%02x".format(eidByte).repeat(16)
}

/** A waiting report row, for tests that fill the queue themselves. */
fun pendingReport(source: String, observationId: String = "obs-$source") = com.ralratia.internal.db.PendingReport(
    observationId = observationId, sourceKey = source, slot = "pending_latest", eidHex = "ab".repeat(16),
    payloadBase64 = "AQID", sealed = false, rssi = -60, locationSource = "none", locationIsMock = false,
    clientSeenAt = "2026-01-01T00:00:00Z", createdElapsedRealtimeMs = 10, createdWallTimeMs = 1,
    bootAnchor = "boot-1", expiresElapsedRealtimeMs = 1_000, nextAttemptElapsedRealtimeMs = 10,
)
