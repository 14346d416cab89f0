package com.ralratia.internal.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.ralratia.PassportClient
import com.ralratia.internal.prefs.PassportPrefs

/** After a boot, restarts the library scan when restart-on-boot and scanning were both on. */
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != Intent.ACTION_BOOT_COMPLETED) return
        val prefs = PassportPrefs(context.applicationContext)
        if (!prefs.restartOnBoot || !prefs.isScanEnabled()) return
        PassportClient.ensureInitialized(context)
        PassportClient.startScan()
    }
}
