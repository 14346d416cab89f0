package com.ralratia.report

private const val TAG = "ReportManager"

private const val MAX_QUEUE_ITEMS = 50_000

/**
 * 50 shl 20 = 52,428,800 bytes (50 MiB).
 */
private const val MAX_QUEUE_BYTES = 50L shl 20

private const val BATCH_SIZE = 50

private const val RETENTION_MS = 300_000L

private const val MAX_ACCEPTED_SOURCES = 2_000

private const val MAX_RETRY_AFTER_SECONDS = 86_400L

/**
 * Offsets of 1, 3, 7, 15, 30 minutes.
 */
internal val RETRY_OFFSETS_MS: LongArray = longArrayOf(60_000, 180_000, 420_000, 900_000, 1_800_000)
