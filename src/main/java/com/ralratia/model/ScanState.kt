package com.ralratia.model

/**
 * 服务运行状态
 */
data class ScanState(
    val isScanning: Boolean = false,
    val bleEnabled: Boolean = true,
    val gpsEnabled: Boolean = true,
    val hasPermissions: Boolean = false
)
