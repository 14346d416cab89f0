package com.ralratia.ble

import android.os.SystemClock
import com.ralratia.internal.config.ServerConfigManager

/** Lets each EID through once per the server config's dedup window. */
internal class Deduplicator(private val configManager: ServerConfigManager) {
    private val lastReported = HashMap<String, Long>()

    /** False while [eidHex] was already reported within the window; else records it now. */
    @Synchronized
    fun shouldReport(eidHex: String): Boolean {
        val now = SystemClock.elapsedRealtime()
        val window = configManager.dedupWindowMs
        val last = lastReported[eidHex]
        if (last != null && now - last < window) return false
        // Entries past the window can no longer suppress anything.
        if (lastReported.size >= MAX_TRACKED) lastReported.values.removeAll { now - it >= window }
        lastReported[eidHex] = now
        return true
    }

    @Synchronized
    fun clear() = lastReported.clear()

    private companion object {
        const val MAX_TRACKED = 4096
    }
}
