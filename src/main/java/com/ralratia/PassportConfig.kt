package com.ralratia

import android.bluetooth.le.ScanSettings
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The options a host passes to [PassportClient.init]; build one with [Builder].
 */
class PassportConfig private constructor(
    val scanSource: ScanSource,
    /** A server URL to use instead of the production endpoint; honoured only in a debuggable app. */
    val debugServerUrl: String?,
    val restartOnBoot: Boolean,
    val scanMode: ScanMode,
    val logLevel: LogLevel,
) {
    /** Who scans: the SDK's own foreground service, or the host, which submits its results. */
    enum class ScanSource { LIBRARY_SCAN, HOST_SCAN }

    /** The library scan's power/latency trade-off, as a [ScanSettings] scan mode. */
    enum class ScanMode(val settingsScanMode: Int) {
        LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
        BALANCED(ScanSettings.SCAN_MODE_BALANCED),
        LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY),
    }

    /** DEBUG logs every HTTP request the SDK makes. */
    enum class LogLevel { NONE, DEBUG }

    class Builder {
        private var scanSource = ScanSource.LIBRARY_SCAN
        private var debugServerUrl: String? = null
        private var restartOnBoot = false
        private var scanMode = ScanMode.BALANCED
        private var logLevel = LogLevel.NONE

        /** @throws IllegalArgumentException when [url] is not an http(s) URL with a host */
        fun debugServerUrl(url: String) = apply { debugServerUrl = normalizeAndValidateServerUrl(url) }

        fun scanMode(mode: ScanMode) = apply { scanMode = mode }

        fun scanSource(source: ScanSource) = apply { scanSource = source }

        fun restartOnBoot(enable: Boolean) = apply { restartOnBoot = enable }

        fun logLevel(level: LogLevel) = apply { logLevel = level }

        fun build() = PassportConfig(scanSource, debugServerUrl, restartOnBoot, scanMode, logLevel)
    }

    companion object {
        /**
         * Checks that [url] is an http or https URL with a host and returns it in the form Retrofit
         * takes as a base URL (ending in '/').
         */
        @JvmStatic
        fun normalizeAndValidateServerUrl(url: String): String {
            val parsed = url.trim().toHttpUrlOrNull()
            require(parsed != null && parsed.host.isNotEmpty()) { "Not an http(s) server URL: $url" }
            val text = parsed.toString()
            return if (text.endsWith("/")) text else "$text/"
        }
    }
}
