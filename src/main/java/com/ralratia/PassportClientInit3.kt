package com.ralratia

import com.ralratia.internal.time.BootSessionClock

internal class PassportClientInit3(private val receiver: BootSessionClock) :
    Function0<Long> {
    /**
     * Reads elapsed time from the clock on every call, nothing stored.
     */
    override fun invoke(): Long = receiver.elapsedRealtimeMs()
}
