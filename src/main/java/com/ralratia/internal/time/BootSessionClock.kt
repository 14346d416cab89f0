package com.ralratia.internal.time

import android.content.Context
import android.os.SystemClock
import android.provider.Settings

/** The elapsed-realtime clock and a name for the current boot. */
internal class BootSessionClock(private val ctx: Context) {
    fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()

    /**
     * Stays the same within one boot and differs after a reboot: the system's boot count where it
     * is kept, else the boot time to the minute, taken once per process.
     */
    fun anchor(): String {
        val bootCount = Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)
        return if (bootCount >= 0) "boot-$bootCount" else "booted-$bootMinute"
    }

    private companion object {
        val bootMinute: Long by lazy { (System.currentTimeMillis() - SystemClock.elapsedRealtime()) / 60_000L }
    }
}
