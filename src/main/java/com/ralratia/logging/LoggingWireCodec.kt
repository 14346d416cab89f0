package com.ralratia.logging

import java.nio.ByteBuffer

/**
 * Encodes the data logging batch wire format.
 *
 * Every integer is big-endian, and a batch never exceeds [MAX_BATCH_PACKETS]
 * packets.
 *
 * <pre>
 * uint8 wire_format_version (= 5)
 * uint8 flags               (bit 0 = location part present, bit 1 = mock)
 * byte[16] session_nonce
 * uint32 batch_seq
 * int64 anchor_elapsed_ms
 * int64 upload_elapsed_ms
 * uint16 count              (1..[MAX_BATCH_PACKETS])
 * [if bit 0] {
 *   float64 latitude
 *   float64 longitude
 *   float64 accuracy_m
 *   uint8  location_source
 * }
 * count x {
 *   byte[23] payload
 *   int8 rssi                (dBm; 127 when outside the int8 range)
 *   uint32 delta_ms          (first packet must be 0; never decreases)
 * }
 * </pre>
 *
 * The whole body stays within [MAX_BODY_BYTES].
 */
internal object LoggingWireCodec {

  const val WIRE_FORMAT_VERSION = 5
  const val SESSION_NONCE_SIZE = 16

  const val PAYLOAD_SIZE = 23

  /** version(1) + flags(1) + nonce(16) + seq(4) + anchor(8) + upload(8) + count(2). */
  const val HEADER_SIZE = 1 + 1 + SESSION_NONCE_SIZE + 4 + 8 + 8 + 2

  const val LOCATION_SIZE = 8 + 8 + 8 + 1

  /** payload(23) + rssi(1) + delta(4). */
  const val PACKET_SIZE = PAYLOAD_SIZE + 1 + 4

  const val MAX_BATCH_PACKETS = 256

  /**
   * The worst case is 40 + 25 + 256 × 28 = 7233 bytes, so the size check below cannot fail with
   * the current sizes.
   */
  const val MAX_BODY_BYTES = 8192

  /** Encodes a batch. [packets] must be in capture order.
   *
   * @param anchorElapsedMs The elapsed time that packet deltas are relative to
   * @param uploadElapsedMs Must not precede [anchorElapsedMs] plus the last packet's delta
   * @throws IllegalArgumentException If any invariant fails or the encoding exceeds [MAX_BODY_BYTES]
   */
  fun encode(
    sessionNonce: ByteArray,
    batchSeq: Long,
    anchorElapsedMs: Long,
    uploadElapsedMs: Long,
    packets: List<LoggingWirePacket>,
    location: LoggingBatchLocation? = null
  ): ByteArray {
    require(sessionNonce.size == SESSION_NONCE_SIZE) { "session_nonce must be 16 bytes" }
    require(packets.isNotEmpty()) { "A batch needs at least one packet" }
    require(packets.size <= MAX_BATCH_PACKETS) { "A batch holds at most 256 packets" }
    require(batchSeq in 0L..UInt.MAX_VALUE.toLong()) { "batch_seq must fit in a uint32" }
    require(packets.first().deltaMs == 0L) { "The first packet delta_ms must be 0" }
    // Deltas never decrease, so the last packet is the newest capture.
    require(uploadElapsedMs >= anchorElapsedMs + packets.last().deltaMs) {
      "upload_elapsed_ms precedes the newest capture"
    }
    location?.validate()

    // The buffer is sized exactly. Payload sizes are checked before each put, so writes never
    // overflow.
    val buffer = ByteBuffer.allocate(
      HEADER_SIZE +
        (if (location == null) 0 else LOCATION_SIZE) +
        packets.size * PACKET_SIZE
    )
    buffer.put(WIRE_FORMAT_VERSION.toByte())
    var flags = 0
    if (location != null) flags = flags or 1
    if (location?.isMock == true) flags = flags or 2
    buffer.put(flags.toByte())
    buffer.put(sessionNonce)
    // Keeps the low 32 bits, e.g. 4_294_967_295 is written as 0xFFFFFFFF and read back unsigned.
    buffer.putInt(batchSeq.toInt())
    buffer.putLong(anchorElapsedMs)
    buffer.putLong(uploadElapsedMs)
    // A count of 256 still fits the 16-bit field.
    buffer.putShort(packets.size.toShort())
    if (location != null) {
      buffer.putDouble(location.latitude)
      buffer.putDouble(location.longitude)
      buffer.putDouble(location.accuracyMeters)
      buffer.put(location.source.wireCode.toByte())
    }
    var previousDelta = 0L
    for (packet in packets) {
      // Checks run while writing, so any failure throws and discards the partly filled buffer.
      require(packet.deltaMs >= previousDelta) { "Packet delta_ms must not decrease within a batch" }
      previousDelta = packet.deltaMs
      require(packet.deltaMs in 0L..UInt.MAX_VALUE.toLong()) {
        "delta_ms must fit in a uint32"
      }
      require(packet.payload.size == PAYLOAD_SIZE) { "Payload must be $PAYLOAD_SIZE bytes" }
      buffer.put(packet.payload)
      // An out-of-range value such as -130 is written as 127, the same byte as a true 127.
      buffer.put((if (packet.rssiDbm in Byte.MIN_VALUE..Byte.MAX_VALUE) packet.rssiDbm else 127).toByte())
      buffer.putInt(packet.deltaMs.toInt())
    }

    val body = buffer.array()
    require(body.size <= MAX_BODY_BYTES) {
      "Encoded batch is ${body.size} bytes, over the $MAX_BODY_BYTES-byte limit"
    }
    return body
  }
}
