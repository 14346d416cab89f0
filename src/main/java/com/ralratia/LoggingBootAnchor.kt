/*
 * Exposes the boot session clock's anchor as a no-argument string supplier.
 */
package com.ralratia

import com.ralratia.internal.time.BootSessionClock

internal class LoggingBootAnchor(private val clock: BootSessionClock) : Function0<String> {
    override fun invoke(): String = clock.anchor()
}
