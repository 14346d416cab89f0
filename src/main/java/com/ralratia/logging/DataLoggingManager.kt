package com.ralratia.logging

import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.MediaType.Companion.toMediaType

private const val TAG = "DataLoggingManager"
private const val MAX_QUEUE_PACKETS = 5000
private const val TICK_MS = 1_000L
private const val MIN_UPLOAD_INTERVAL_MS = 2_000L
private const val LOCATION_ACQUISITION_TIMEOUT_MS = 1_000L
private const val LOCATION_BATCH_INTERVAL_MS = 60_000L
private const val MAX_QUEUE_AGE_MS = 3_600_000L
private const val DEFAULT_RETRY_MS = 60_000L
private const val MAX_BATCH_SEQ = 4_294_967_295L

internal val OCTET_STREAM = "application/octet-stream".toMediaType()

object DataLoggingManager {

  /**
   * Asks [locationProvider] for a batch location, giving up with null after
   * [LOCATION_ACQUISITION_TIMEOUT_MS].
   */
  internal suspend fun capture(
    locationProvider: suspend () -> LoggingBatchLocation?
  ): LoggingBatchLocation? {
    // A provider that returns null and one cancelled after the timeout both yield null here, so
    // callers cannot tell the two cases apart.
    val location = withTimeoutOrNull(LOCATION_ACQUISITION_TIMEOUT_MS) { locationProvider() }
    return location
  }
}
