package com.garvimex.device.data

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.device.DeviceType
import com.garvimex.hid.Checksum
import com.garvimex.logging.AppLogger
import java.io.ByteArrayOutputStream
import java.time.Instant

/**
 * One recording session from the logger's session table (MFT).
 *
 * [addressRanges] are (start, end exclusive) byte ranges of the data area; [memorySize] is their
 * total, [measuresCount] = memorySize / record size (2 bytes per channel, one u16 when the type has
 * no channels), [endDateTime] = start + (measuresCount − 1) × interval.
 */
data class SessionInfo(
    val startDateTime: Instant,
    val endDateTime: Instant,
    val measuresCount: Long,
    val memorySize: Long,
    val addressRanges: List<Pair<Long, Long>>,
) {
    /**
     * Collects the 256-byte MFT from GET_MFT replies (`[cmd, 0, len, data…]`, data from [3]) and
     * builds the sessions.
     *
     * MFT: [0] = 0xFC (anything else: no sessions), [1] = N (≤ 21); entry i at 2 + 12·i holds u32 LE
     * start address, u32 LE inclusive end address and u32 LE start time in device-clock seconds
     * (since 2000-01-01 UTC); [254..255] = Fletcher-16 of [0..253], low byte first. An empty
     * session has end = start − 1. The data area is [DATA_AREA_BYTES] long; a record that would not
     * fit before its end is written at address 0, so a session with end < start has two ranges.
     */
    class Builder(private val type: DeviceType, period: Int) {
        private val intervalSeconds = (period and 0xFFFF).toLong()
        private val raw = ByteArrayOutputStream()

        val rawSizeExpected: Int = MFT_SIZE

        fun parseInfos(bytes: ByteArray) {
            val len = (bytes.getOrNull(2)?.toInt() ?: 0) and 0xFF
            raw.write(bytes, 3, len.coerceAtMost(bytes.size - 3).coerceAtLeast(0))
        }

        fun build(): List<SessionInfo> = parseTable(raw.toByteArray(), type, intervalSeconds)

        companion object {
            const val MFT_SIZE = 256
            const val MAX_ENTRIES = 21
            const val DATA_AREA_BYTES = 1_048_560L

            internal fun parseTable(mft: ByteArray, type: DeviceType, intervalSeconds: Long): List<SessionInfo> {
                if (mft.size < MFT_SIZE || mft[0] != 0xFC.toByte()) return emptyList()
                val stored = (mft[254].toInt() and 0xFF) or ((mft[255].toInt() and 0xFF) shl 8)
                if (stored != Checksum.fletcher16UsbLegacy(mft, 254)) {
                    AppLogger.warn("SessionInfo", "MFT checksum mismatch")
                }
                val recordBytes = 2L * type.channelsNumber.coerceAtLeast(1)
                val count = (mft[1].toInt() and 0xFF).coerceAtMost(MAX_ENTRIES)
                return List(count) { i ->
                    val base = 2 + 12 * i
                    val start = u32(mft, base)
                    val endExclusive = (u32(mft, base + 4) + 1) and 0xFFFFFFFFL
                    val ranges = if (endExclusive >= start) {
                        listOf(start to endExclusive)
                    } else {
                        val wrapEnd = DATA_AREA_BYTES - (DATA_AREA_BYTES - start).mod(recordBytes)
                        listOf(start to wrapEnd, 0L to endExclusive)
                    }
                    val memorySize = ranges.sumOf { it.second - it.first }
                    val measures = memorySize / recordBytes
                    val startTime = deviceEpochSecondsToInstant(u32(mft, base + 8))
                    SessionInfo(
                        startDateTime = startTime,
                        endDateTime = startTime.plusSeconds((measures - 1).coerceAtLeast(0) * intervalSeconds),
                        measuresCount = measures,
                        memorySize = memorySize,
                        addressRanges = ranges,
                    )
                }
            }

            private fun u32(b: ByteArray, off: Int): Long =
                (0 until 4).fold(0L) { acc, k -> acc or ((b[off + k].toLong() and 0xFF) shl (8 * k)) }
        }
    }
}
