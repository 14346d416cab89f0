package com.ralratia.logging

/**
 * A location attached to a logging batch.
 */
data class LoggingBatchLocation(
  val latitude: Double,
  val longitude: Double,
  /** Horizontal accuracy in meters. */
  val accuracyMeters: Double,
  val source: LoggingLocationSource,
  /** Android's mock/simulated-location provenance flag. */
  val isMock: Boolean
) {
  /**
   * Throws IllegalArgumentException on the first failing field; NaN and infinities fail every
   * check.
   */
  fun validate() {
    require(latitude.isFinite() && latitude in -90.0..90.0) { "latitude is invalid" }
    require(longitude.isFinite() && longitude in -180.0..180.0) { "longitude is invalid" }
    require(accuracyMeters.isFinite() && accuracyMeters >= 0) { "accuracy_m is invalid" }
  }
}
