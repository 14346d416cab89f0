package com.ralratia.logging

/** One packet within a [LoggingWireCodec] batch. */
public data class LoggingWirePacket(
  /** Elapsed ms relative to the batch anchor. */
  val deltaMs: Long,
  /** The packet payload bytes. */
  val payload: ByteArray,
  /** Signal strength in dBm; the codec writes 127 when it is outside the int8 range. */
  val rssiDbm: Int
)
