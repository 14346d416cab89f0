package com.ralratia.logging

/**
 * The origin of a batch's location; [wireCode] is the byte written to the wire.
 */
enum class LoggingLocationSource(val wireCode: Int) {
  /** A fused location obtained by the SDK. */
  SDK_FUSED(1),

  /** A location supplied by the host app. */
  HOST_SUPPLIED(2)
}
