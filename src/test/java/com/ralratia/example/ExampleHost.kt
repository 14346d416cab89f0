package com.ralratia.example

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.pm.ApplicationInfo
import android.os.SystemClock
import com.ralratia.PassportClient
import com.ralratia.PassportConfig
import com.ralratia.internal.service.BleScanService
import com.ralratia.stubs.keystore.AndroidKeyStoreStub
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner
import org.robolectric.shadows.ShadowSystemClock

/**
 * The host's part, run by Robolectric (see README): inits the SDK against -Dexample.server, feeds
 * the frames of -Dexample.frames (default: example-frames.txt) through submitServiceData
 * (HOST_SCAN) or the scan service's callback (-Dexample.source=LIBRARY_SCAN), waits for the
 * uploads and prints what the SDK publishes.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        val server = System.getProperty("example.server") ?: error("give the server URL as -Dexample.server=...")
        val source = PassportConfig.ScanSource.valueOf(System.getProperty("example.source", "HOST_SCAN"))
        val lines = System.getProperty("example.frames")?.let { File(it).readLines() }
            ?: javaClass.getResource("/example-frames.txt")!!.readText().lines()

        // What a device and a debug build give a real host: the keystore, a debuggable app, a radio.
        AndroidKeyStoreStub.register()
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)

        PassportClient.init(app, PassportConfig.Builder().debugServerUrl(server).scanSource(source).build())
        val deliver: (ByteArray, Int) -> Unit = if (source == PassportConfig.ScanSource.HOST_SCAN) {
            { frame, rssi -> PassportClient.submitServiceData(frame, rssi) }
        } else {
            PassportClient.startScan()
            Robolectric.buildService(BleScanService::class.java).create()
            val scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().bluetoothLeScanner) as ShadowBluetoothLeScanner
            val callback = scanner.activeScans.single().scanCallback()!!
            { frame, rssi ->
                // One beacon (address) per EID.
                val device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("AA:BB:CC:DD:EE:%02X".format(frame[1]))
                // Flags, then the service data of SERVICE_UUID (0xFCB1) carrying the frame.
                val adv = byteArrayOf(2, 1, 6, (3 + frame.size).toByte(), 0x16, 0xB1.toByte(), 0xFC.toByte()) + frame
                callback.onScanResult(0, ScanResult(device, ScanRecord.parseFromBytes(adv), rssi, SystemClock.elapsedRealtimeNanos()))
            }
        }
        for (line in lines.map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val (hex, rssi) = line.split(Regex("\\s+"))
            deliver(ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }, rssi.toInt())
        }

        // Simulated time runs on (a second every 100 ms) until both queues are empty, 60 s at most.
        val end = System.currentTimeMillis() + 60_000
        do {
            Thread.sleep(100)
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            val done = PassportClient.scanLogs.value.isNotEmpty() &&
                PassportClient.reportStats.value.pendingCount == 0 && PassportClient.dataLoggingStats.value.pendingCount == 0 &&
                PassportClient.dataLoggingStats.value.uploadedPacketCount > 0
        } while (!done && System.currentTimeMillis() < end)

        PassportClient.scanLogs.value.forEach { println("scan log: $it") }
        println("report stats: ${PassportClient.reportStats.value}")
        println("data logging stats: ${PassportClient.dataLoggingStats.value}")
        PassportClient.shutdown()
    }
}
