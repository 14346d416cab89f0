/*
 * Tests client setup end to end against a fake backend: fetching server config and a token at
 * init, checking the debug server URL, persisting settings, and rejecting calls made before init.
 */
package com.ralratia

import android.content.pm.ApplicationInfo
import com.ralratia.internal.prefs.PassportPrefs
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ClientCoreTest {
    @After fun tearDown() = Sdk.reset()

    @Test
    fun initFetchesAndAppliesServerConfig() {
        // Flush interval 250 and dedup window 1234 let the test check that both config values are
        // applied.
        val backend = FakeBackend().apply { config = """{"config":{"dedup_window_ms":1234,"flush_interval_ms":250}}""" }
        Sdk.start(backend = backend)
        // Config is applied asynchronously, so the test polls for it.
        Sdk.await("config applied") { PassportClient.configManager.flushIntervalMs == 250L }
        assertEquals(1234L, PassportClient.configManager.dedupWindowMs)
        Sdk.await("token fetched") { backend.tokensIssued.get() == 1 }
    }

    @Test
    fun debugServerUrlIsCheckedAndHonouredOnlyWhenDebuggable() {
        Sdk.start()
        // A non-HTTP URL is rejected even while the app is debuggable.
        assertThrows(IllegalArgumentException::class.java) { PassportClient.setDebugServerUrl("ftp://x") }
        Sdk.submitAndWait(1)
        // The first server's token is forgotten: the other server issues its own and accepts the report.
        val other = FakeBackend("other")
        PassportClient.setDebugServerUrl(other.url)
        Sdk.submitAndWait(2)
        assertEquals(1, other.tokensIssued.get())
        assertEquals(0, PassportClient.reportStats.value.droppedReportCount)

        Sdk.reset()
        // Clears the debuggable flag so the next start runs as a release build.
        Sdk.app.applicationInfo.flags = Sdk.app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        Sdk.start(debuggable = false, backend = other)
        // Without the debuggable flag, the configured debug URL is not used and the default server
        // stays.
        assertEquals("https://api.scanner-backend.example", PassportClient.prefs.serverUrl)
        PassportClient.setDebugServerUrl(other.url)
        assertEquals("https://api.scanner-backend.example", PassportClient.prefs.serverUrl)
        // Malformed URLs are still rejected when the app is not debuggable.
        assertThrows(IllegalArgumentException::class.java) { PassportClient.setDebugServerUrl("no url") }
    }

    @Test
    fun settingsPersistAndCallsNeedInit() {
        // Each of these calls throws IllegalStateException before init.
        assertThrows(IllegalStateException::class.java) { PassportClient.setScanMode(PassportConfig.ScanMode.LOW_POWER) }
        assertThrows(IllegalStateException::class.java) { PassportClient.submitServiceData(Sdk.frame(1), -50) }
        Sdk.start()
        PassportClient.setScanMode(PassportConfig.ScanMode.LOW_LATENCY)
        PassportClient.setRestartOnBoot(true)
        val prefs = PassportPrefs(Sdk.app)
        assertEquals(PassportConfig.ScanMode.LOW_LATENCY, prefs.scanMode)
        assertTrue(prefs.restartOnBoot)
        // A second init is ignored, so its config changes nothing.
        PassportClient.init(Sdk.app, PassportConfig.Builder().scanMode(PassportConfig.ScanMode.LOW_POWER).build())
        assertEquals(PassportConfig.ScanMode.LOW_LATENCY, PassportClient.internalScanMode())
    }
}
