/*
 * Exposes the boot session clock's anchor as a string supplier for reports.
 */
package com.ralratia

import com.ralratia.internal.time.BootSessionClock

internal class ReportBootAnchor(private val clock: BootSessionClock) : Function0<String> {
    override fun invoke(): String = clock.anchor()
}
