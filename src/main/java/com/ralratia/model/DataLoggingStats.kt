package com.ralratia.model

/**
 * 数据记录上传统计信息
 */
data class DataLoggingStats(
    val pendingCount: Int = 0,
    val uploadedPacketCount: Int = 0,
    val droppedPacketCount: Int = 0,
    val discardedStalePacketCount: Int = 0,
    val uploadErrorCount: Int = 0
)
