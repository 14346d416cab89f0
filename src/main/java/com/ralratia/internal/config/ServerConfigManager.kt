package com.ralratia.internal.config

import com.ralratia.internal.api.ServerConfig
import com.ralratia.internal.prefs.PassportPrefs

/** Keeps the server's config in prefs; the defaults hold until a config has been applied. */
internal class ServerConfigManager(private val prefs: PassportPrefs) {
    /** How long an EID that was reported is not reported again. */
    val dedupWindowMs: Long
        get() = prefs.dedupWindowMs ?: DEFAULT_DEDUP_WINDOW_MS

    /** The pause between two report flushes. */
    val flushIntervalMs: Long
        get() = prefs.flushIntervalMs ?: DEFAULT_FLUSH_INTERVAL_MS

    fun applyServerConfig(config: ServerConfig) {
        config.dedupWindowMs?.let { prefs.dedupWindowMs = it }
        config.flushIntervalMs?.let { prefs.flushIntervalMs = it }
    }

    companion object {
        const val DEFAULT_DEDUP_WINDOW_MS = 60_000L
        const val DEFAULT_FLUSH_INTERVAL_MS = 15_000L
    }
}
