package com.ralratia.model

/**
 * 接收到的数据日志条目
 */
data class ScanLogEntry(
    val time: String,
    val eidPrefix: String,
    val rssi: Int,
    val status: String
)
