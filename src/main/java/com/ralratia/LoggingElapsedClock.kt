/*
 * Exposes the boot session clock's elapsed realtime milliseconds as a supplier.
 */
package com.ralratia

import com.ralratia.internal.time.BootSessionClock

internal class LoggingElapsedClock(private val clock: BootSessionClock) :
    Function0<Long> {
    override fun invoke(): Long = clock.elapsedRealtimeMs()
}
