/*
 * Runs the library scan as a foreground service. onCreate initializes the client, posts an ongoing
 * notification, enters the foreground and starts scanning. Each result's service data under
 * SERVICE_UUID is passed to PassportClient. Scan state is pushed to the client at every step:
 * Bluetooth and location availability plus isScanning. onStartCommand relies on isScanning to
 * retry a scan that isn't running.
 */
package com.ralratia.internal.service

import android.annotation.SuppressLint
import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.os.IBinder
import android.os.ParcelUuid
import android.util.Log
import androidx.core.app.ServiceCompat
import com.ralratia.PassportClient

/**
 * The library scan (LIBRARY_SCAN): a foreground service that scans for frames carrying service
 * data of [SERVICE_UUID] and hands each to PassportClient.
 */
class BleScanService : Service() {
    /**
     * Set only after startScan has returned, and used by onDestroy to stop the scan.
     */
    private var scanner: BluetoothLeScanner? = null

    /**
     * The same callback instance must be passed to stopScan for that scan to stop.
     */
    private val callback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) = deliver(result)

        // Batched results take the same per-result path as single ones.
        override fun onBatchScanResults(results: MutableList<ScanResult>) = results.forEach { deliver(it) }

        // Clearing isScanning here lets the next onStartCommand start the scan again.
        override fun onScanFailed(errorCode: Int) {
            Log.e(TAG, "BLE scan failed: $errorCode")
            PassportClient.internalUpdateScanState(isScanning = false)
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Makes sure the client is set up even when the system starts or restarts this service on
        // its own.
        PassportClient.ensureInitialized(this)
        val notification = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setContentTitle("Scanning for passports")
            .setOngoing(true)
            .build()
        // A service started with startForegroundService must call startForeground soon after, or
        // Android stops the app.
        ServiceCompat.startForeground(
            this, NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        )
        // When this succeeds, the onStartCommand that follows sees isScanning true and does not
        // start a second scan.
        startScanning()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Each start command retries a scan that isn't running, e.g. once Bluetooth is on.
        if (!PassportClient.scanState.value.isScanning) startScanning()
        // START_STICKY asks the system to recreate the service after killing it.
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission")
    override fun onDestroy() {
        // Any exception from stopScan is ignored, so the state reset below still runs.
        runCatching { scanner?.stopScan(callback) }
        scanner = null
        PassportClient.internalUpdateScanState(isScanning = false)
        super.onDestroy()
    }

    @SuppressLint("MissingPermission")
    private fun startScanning() {
        val adapter = getSystemService(BluetoothManager::class.java)?.adapter
        val bleEnabled = adapter?.isEnabled == true
        val gpsEnabled = getSystemService(LocationManager::class.java)?.isLocationEnabled == true
        // isScanning is reset before the early return, so a scan skipped because Bluetooth is off
        // stays marked as not running.
        PassportClient.internalUpdateScanState(bleEnabled = bleEnabled, gpsEnabled = gpsEnabled, isScanning = false)
        val leScanner = adapter?.takeIf { bleEnabled }?.bluetoothLeScanner ?: return
        // The empty data pattern lets a frame with any service data under the UUID pass the
        // filter.
        val filter = ScanFilter.Builder().setServiceData(SERVICE_UUID, ByteArray(0)).build()
        // The scan mode is read at each start, so a changed mode applies from the next start.
        val settings = ScanSettings.Builder()
            .setScanMode(PassportClient.internalScanMode().settingsScanMode)
            .build()
        leScanner.startScan(listOf(filter), settings, callback)
        scanner = leScanner
        PassportClient.internalUpdateScanState(isScanning = true)
    }

    /**
     * Results without service data under the UUID are dropped. No location is passed, and the
     * device address may be null.
     */
    private fun deliver(result: ScanResult) {
        val serviceData = result.scanRecord?.getServiceData(SERVICE_UUID) ?: return
        PassportClient.internalOnServiceData(serviceData, result.rssi, null, result.device?.address)
    }

    companion object {
        private const val TAG = "BleScanService"
        internal const val CHANNEL_ID = "ralratia_scan"
        private const val NOTIFICATION_ID = 0x5241

        /** The 16-bit service UUID (0xFCB1) whose service data carries the frames. */
        @JvmField
        val SERVICE_UUID: ParcelUuid = ParcelUuid.fromString("0000fcb1-0000-1000-8000-00805f9b34fb")

        fun start(ctx: Context) {
            ctx.startForegroundService(Intent(ctx, BleScanService::class.java))
        }

        fun stop(ctx: Context) {
            ctx.stopService(Intent(ctx, BleScanService::class.java))
        }
    }
}
