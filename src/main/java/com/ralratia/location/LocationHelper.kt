/*
 * Returns the freshest cached fix across enabled providers.
 */
package com.ralratia.location

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

/** Reads the device's last-known location fixes. */
internal class LocationHelper(private val ctx: Context) {

    /** The newest last-known fix of any enabled provider; null without location permission. */
    @SuppressLint("MissingPermission")
    fun getBestAvailableLocation(): Location? {
        // Either fine or coarse permission is enough.
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return null
        val manager = ctx.getSystemService(LocationManager::class.java) ?: return null
        // A provider whose lookup throws is skipped. The fix with the largest elapsedRealtimeNanos
        // wins, and no fixes gives null.
        return manager.getProviders(true)
            .mapNotNull { provider -> runCatching { manager.getLastKnownLocation(provider) }.getOrNull() }
            .maxByOrNull { it.elapsedRealtimeNanos }
    }
}
