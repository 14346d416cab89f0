package com.ralratia.logging

import android.location.Location
import androidx.core.location.LocationCompat

/** Maximum age of a location fix that may still be attached to a batch. */
internal const val MAX_LOGGING_LOCATION_AGE_MS = 60_000L

/** Converts a [Location] into a batch location.
 *
 * Returns null when the fix is older than [MAX_LOGGING_LOCATION_AGE_MS] at
 * [capturedElapsedRealtimeMs], has no accuracy, or has invalid coordinates or
 * accuracy. Only the elapsed-realtime clock is used; wall-clock timestamps are
 * ignored.
 */
internal fun Location.toFreshLoggingBatchLocation(
  source: LoggingLocationSource,
  capturedElapsedRealtimeMs: Long
): LoggingBatchLocation? {
  // Truncates, e.g. 5_123_999_999 ns becomes 5_123 ms.
  val observedElapsedRealtimeMs = elapsedRealtimeNanos / 1_000_000L
  // A zero timestamp means the fix has no elapsed-realtime time, so it is rejected. A fix newer
  // than the capture gives a negative age and passes.
  if (observedElapsedRealtimeMs <= 0L ||
    capturedElapsedRealtimeMs - observedElapsedRealtimeMs > MAX_LOGGING_LOCATION_AGE_MS
  ) {
    return null
  }
  return LoggingBatchLocation(
    latitude = latitude,
    longitude = longitude,
    accuracyMeters = if (hasAccuracy()) {
      accuracy.toDouble()
    } else {
      // This return leaves the whole function, so no location is built without accuracy.
      return null
    },
    source = source,
    isMock = LocationCompat.isMock(this)
  ).takeIf {
    // These are the same checks as validate(), but failing input yields null instead of throwing.
    it.latitude.isFinite() &&
      it.latitude in -90.0..90.0 &&
      it.longitude.isFinite() &&
      it.longitude in -180.0..180.0 &&
      it.accuracyMeters.isFinite() &&
      it.accuracyMeters >= 0
  }
}

/**
 * Prefers a fresh, valid [explicitLocation] and otherwise falls back to a fresh,
 * valid [fusedLocation].
 */
internal fun selectLoggingBatchLocation(
  explicitLocation: Location?,
  fusedLocation: Location?,
  capturedElapsedRealtimeMs: Long
): LoggingBatchLocation? =
  explicitLocation?.toFreshLoggingBatchLocation(
    LoggingLocationSource.HOST_SUPPLIED,
    capturedElapsedRealtimeMs
  ) ?: fusedLocation?.toFreshLoggingBatchLocation(
    LoggingLocationSource.SDK_FUSED,
    capturedElapsedRealtimeMs
  )
