/*
 * Checks how PassportClient's scan controls reach BleScanService under Robolectric shadows. It
 * covers the permission gate, the persisted scan-enabled preference, the service start and stop
 * intents, the filter and mode of the scan the service registers, and the boot receiver's restart.
 * In LIBRARY_SCAN the tests drive the service by hand through Robolectric's service controller,
 * feeding it the intents the client sent. Sdk.reset after each test clears the SDK.
 */
package com.ralratia.internal.service

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanSettings
import android.content.Intent
import com.ralratia.PassportClient
import com.ralratia.PassportConfig
import com.ralratia.Sdk
import com.ralratia.internal.prefs.PassportPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothLeScanner

@RunWith(RobolectricTestRunner::class)
class ScanServiceTest {
    private val adapter get() = BluetoothAdapter.getDefaultAdapter()
    private val scanner get() = shadowOf(adapter.bluetoothLeScanner) as ShadowBluetoothLeScanner
    private val app get() = shadowOf(Sdk.app)

    @After fun tearDown() = Sdk.reset()

    /**
     * Grants both permissions the scan checks and switches Bluetooth on; a test that needs
     * Bluetooth off turns it off afterwards.
     */
    private fun grant() {
        app.grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(adapter).setEnabled(true)
    }

    @Test
    fun startScanNeedsPermissions() {
        Sdk.start(PassportConfig.ScanSource.LIBRARY_SCAN)
        PassportClient.startScan()
        // Without the permissions, startScan only reports the missing grant: no service is started
        // and the preference stays off.
        assertFalse(PassportClient.scanState.value.hasPermissions)
        assertNull(app.nextStartedService)
        assertFalse(PassportPrefs(Sdk.app).isScanEnabled())
    }

    @Test
    fun libraryScanStartsOnceBluetoothIsOnWithTheUuidFilterAndPersistedMode() {
        grant()
        shadowOf(adapter).setEnabled(false)
        Sdk.start(PassportConfig.ScanSource.LIBRARY_SCAN)
        PassportClient.setScanMode(PassportConfig.ScanMode.LOW_LATENCY)
        PassportClient.startScan()
        val started = app.nextStartedService
        assertEquals(BleScanService::class.java.name, started.component?.className)
        assertTrue(PassportPrefs(Sdk.app).isScanEnabled())
        val service = Robolectric.buildService(BleScanService::class.java, started).create().startCommand(0, 1)
        // Bluetooth is still off, yet startScan started the service and saved the preference; the
        // first start command then reports Bluetooth as disabled.
        assertFalse(PassportClient.scanState.value.bleEnabled)

        // Bluetooth comes on and the host starts the scan again: the running service gets a start command.
        shadowOf(adapter).setEnabled(true)
        PassportClient.startScan()
        // The same controller receives the new intent as start id 2, as a running service would.
        service.withIntent(app.nextStartedService).startCommand(0, 2)
        val scan = scanner.activeScans.single()
        assertEquals(BleScanService.SERVICE_UUID, scan.scanFilters().single().serviceDataUuid)
        // The mode set before startScan is the one the registered scan uses.
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, scan.scanSettings()!!.scanMode)
        assertTrue(PassportClient.scanState.value.isScanning)
        scan.scanCallback()!!.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, Sdk.scanResult(Sdk.frame(4)))
        // A result delivered through the registered callback ends up in scanLogs, found here by
        // its EID prefix.
        Sdk.await("a row") { PassportClient.scanLogs.value.any { it.eidPrefix == "04040404" } }

        PassportClient.stopScan()
        assertFalse(PassportPrefs(Sdk.app).isScanEnabled())
        assertEquals(BleScanService::class.java.name, app.nextStoppedService.component?.className)
        // stopScan clears the preference and sends the stop, but the scan stays registered until
        // the service is destroyed.
        service.destroy()
        assertTrue(scanner.activeScans.isEmpty())
        assertFalse(PassportClient.scanState.value.isScanning)
    }

    @Test
    fun hostScanIgnoresStartAndStop() {
        grant()
        Sdk.start()
        // The preference is set beforehand to show that neither call changes it in the host-scan
        // test.
        PassportPrefs(Sdk.app).setScanEnabled(true)
        PassportClient.startScan()
        PassportClient.stopScan()
        assertNull(app.nextStartedService)
        assertTrue(PassportPrefs(Sdk.app).isScanEnabled())
    }

    @Test
    fun bootRestartsScanningOnlyWhenBothPrefsSaySo() {
        grant()
        Sdk.start(PassportConfig.ScanSource.LIBRARY_SCAN) { restartOnBoot(true) }
        Sdk.reset() // the device goes down
        val prefs = PassportPrefs(Sdk.app)
        val boot = Intent(Intent.ACTION_BOOT_COMPLETED)
        // restartOnBoot was saved, but the scan preference is off, so the boot broadcast starts
        // nothing.
        BootReceiver().onReceive(Sdk.app, boot) // scanning was off
        assertNull(app.nextStartedService)

        prefs.setScanEnabled(true)
        BootReceiver().onReceive(Sdk.app, boot)
        assertEquals(BleScanService::class.java.name, app.nextStartedService.component?.className)
        // init after shutdown worked: the SDK runs again, keeping the settings.
        assertTrue(prefs.restartOnBoot)
        // Here the service registers its scan at create alone, with no start command.
        Robolectric.buildService(BleScanService::class.java).create()
        scanner.activeScans.single().scanCallback()!!.onScanResult(0, Sdk.scanResult(Sdk.frame(5)))
        Sdk.await("accepted") { PassportClient.scanLogs.value.any { it.status == "Accepted" } }
    }
}
