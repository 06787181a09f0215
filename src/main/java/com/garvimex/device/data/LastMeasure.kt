package com.garvimex.device.data

import com.garvimex.device.Device

/**
 * The latest measurement (GET_MEASURE_LAST). Reply: `[cmd, n, L0..L3, v0lo, v0hi, v1lo, v1hi, …]`
 * with [lastNum] = u32 LE at [2..5] (measurements since power-up, 0 before the first) and one raw
 * u16 LE per channel from [6] (one value when the type has no channels), decoded with the
 * device's adjust into [values].
 */
class LastMeasure(
    val values: DoubleArray = DoubleArray(0),
    val lastNum: Long = 0L,
) {
    companion object {
        fun readRawU16Channels(dev: Device, r: ByteArray): Pair<Long, IntArray> {
            val n = dev.type.channelsNumber.coerceAtLeast(1)
            require(r.size >= 6 + 2 * n) { "GET_MEASURE_LAST reply too short: ${r.size}" }
            fun u8(i: Int) = r[i].toInt() and 0xFF
            val lastNum = (0 until 4).fold(0L) { acc, k -> acc or (u8(2 + k).toLong() shl (8 * k)) }
            return lastNum to IntArray(n) { u8(6 + 2 * it) or (u8(7 + 2 * it) shl 8) }
        }

        fun makeWith(dev: Device, r: ByteArray): LastMeasure {
            val (lastNum, raw) = readRawU16Channels(dev, r)
            return LastMeasure(dev.adjust.decode(raw), lastNum)
        }
    }
}
