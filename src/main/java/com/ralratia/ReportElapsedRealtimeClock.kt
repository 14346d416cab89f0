/*
 * Exposes the boot session clock's elapsed realtime milliseconds as a supplier for reports.
 */
package com.ralratia

import com.ralratia.internal.time.BootSessionClock

internal class ReportElapsedRealtimeClock(private val clock: BootSessionClock) :
    Function0<Long> {
    override fun invoke(): Long = clock.elapsedRealtimeMs()
}
