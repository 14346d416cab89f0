package com.ralratia.model

/**
 * Report upload statistics
 */
data class ReportStats(
    val pendingCount: Int = 0,
    val uploadedReportCount: Int = 0,
    val droppedReportCount: Int = 0,
    val expiredReportCount: Int = 0,
    val uploadErrorCount: Int = 0
)
