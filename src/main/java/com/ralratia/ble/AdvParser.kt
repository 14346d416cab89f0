package com.ralratia.ble

/**
 * A parsed frame: [eid] is its 16-byte ephemeral id, [payload] the whole frame in lowercase hex.
 */
internal class AdvData(val eid: ByteArray, val payload: String, val sealed: Boolean)

/**
 * Reads the 23-byte service-data frame: byte 0 the type (0x01 open, 0x02 sealed), bytes 1-16 the
 * EID, bytes 17-22 opaque.
 */
internal object AdvParser {
    private const val FRAME_SIZE = 23
    private const val TYPE_OPEN: Byte = 0x01
    private const val TYPE_SEALED: Byte = 0x02

    /** Null for anything that is not such a frame. */
    fun parse(serviceData: ByteArray): AdvData? {
        if (serviceData.size != FRAME_SIZE) return null
        val type = serviceData[0]
        if (type != TYPE_OPEN && type != TYPE_SEALED) return null
        return AdvData(
            eid = serviceData.copyOfRange(1, 17),
            payload = serviceData.joinToString("") { "%02x".format(it) },
            sealed = type == TYPE_SEALED,
        )
    }
}
