package com.garvimex.reports

import com.garvimex.device.Device
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Turns decoded session values back into the logger's record bytes for the .ecl file: [count]
 * records of one u16 LE per channel (one value when the type has no channels), each value encoded
 * with the inverse of the device's adjust (NaN and sensor-absent values give the absent code).
 */
object EclPhysicalToRawEncoder {
    fun encodeSessionPayload(device: Device, measures: List<DoubleArray>, count: Int): ByteArray {
        val channels = device.type.channelsNumber.coerceAtLeast(1)
        val bb = ByteBuffer.allocate(count * channels * 2).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until count) {
            for (c in 0 until channels) {
                val v = measures.getOrNull(c)?.getOrNull(i) ?: Double.NaN
                bb.putShort(device.adjust.encode(c, v).toShort())
            }
        }
        return bb.array()
    }
}
