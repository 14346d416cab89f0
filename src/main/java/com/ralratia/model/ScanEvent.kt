package com.ralratia.model

/**
 * 扫描事件数据类
 */
data class ScanEvent(
    val eidHex: String,
    val rssi: Int,
    val timestamp: Long,
    val reported: Boolean
)
