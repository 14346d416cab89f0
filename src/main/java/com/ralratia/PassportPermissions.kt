package com.ralratia

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PassportPermissions {
    /** The runtime permissions a library scan needs on this API level. */
    private fun scanPermissions(): List<String> =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    /** True when every permission a library scan needs is granted. */
    @JvmStatic
    fun checkScanPermissions(ctx: Context): Boolean =
        scanPermissions().all { ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
}
