/*
 * Checks session-table and data parsing against a table written the same way
 * DeviceManager.buildMft writes it. The table is cut into GET_MFT reply pages and fed to
 * SessionInfo.Builder, and it must parse back to equal sessions, including one that runs past the
 * end of the data area. The last test runs GET_DATA replies through BatchBuilder and
 * DeviceData.Builder. It checks the decoded channel values and that a partial record at the end is
 * dropped. Records take 4 bytes for RHT and 2PT, and 2 bytes for T.
 */
package com.garvimex.device.data

import com.garvimex.common.BatchBuilder
import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.Checksum
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The session table as DeviceManager.buildMft writes it. */
internal fun buildMftLikeDeviceManager(sessions: List<SessionInfo>): ByteArray {
    // The table is 256 bytes: a marker and a count, then 12-byte entries from byte 2, then a
    // checksum in the last two bytes.
    val mft = ByteArray(256)
    mft[0] = 0xFC.toByte()
    // At most 21 entries fit, because 2 + 21·12 is 254, where the checksum starts.
    val count = minOf(sessions.size, 21)
    mft[1] = count.toByte()
    // Writes v little-endian into four bytes starting at off.
    fun put(off: Int, v: Long) = (0 until 4).forEach { mft[off + it] = (v shr (8 * it)).toByte() }
    for (i in 0 until count) {
        val s = sessions[i]
        val base = 2 + i * 12
        val first = s.addressRanges.firstOrNull() ?: (0L to 0L)
        put(base, first.first)
        // The end address is stored inclusive, one below the last range's exclusive end, so range
        // 0 to 400 is written as 399.
        put(base + 4, s.addressRanges.last().second - 1L)
        // The start time is stored as seconds since 2000-01-01 UTC.
        put(base + 8, instantToDeviceEpochSeconds(s.startDateTime))
    }
    val crc = Checksum.fletcher16UsbLegacy(mft, 254)
    mft[254] = (crc and 0xFF).toByte()
    mft[255] = ((crc shr 8) and 0xFF).toByte()
    return mft
}

/** GET_MFT replies `[cmd, 0, len, data…]` for the pages DeviceManager asks for. */
private fun mftReplies(mft: ByteArray): List<ByteArray> =
    (0 until 256 step 56).map { off ->
        val len = minOf(56, 256 - off)
        // Each reply is [0x19, 0, length] followed by the page.
        byteArrayOf(0x19, 0, len.toByte()) + mft.copyOfRange(off, off + len)
    }

class SessionInfoTest {
    private val start = Instant.parse("2026-01-10T12:00:00Z")

    /**
     * Feeds every page to a Builder for the given type and record period, and checks that the
     * Builder expected the whole 256-byte table.
     */
    private fun parse(type: DeviceType, period: Int, mft: ByteArray): List<SessionInfo> {
        val builder = SessionInfo.Builder(type, period)
        mftReplies(mft).forEach(builder::parseInfos)
        assertEquals(256, builder.rawSizeExpected)
        return builder.build()
    }

    @Test
    fun sessionTableWrittenLikeBuildMftParsesBack() {
        // 100 records of 4 bytes fill addresses 0 to 400, and at 60 s each the last record is 99
        // minutes after the start. The second session has no records and starts where the first
        // ended.
        val original = listOf(
            SessionInfo(start, start.plusSeconds(99 * 60), 100, 400, listOf(0L to 400L)),
            SessionInfo(start.plusSeconds(86_400), start.plusSeconds(86_400), 0, 0, listOf(400L to 400L)),
        )
        val sessions = parse(DeviceType.ECLERK_M_RHT, 0x1003C, buildMftLikeDeviceManager(original))
        assertEquals(original, sessions)

        // The one-channel layout takes 2 bytes per record.
        val t = parse(DeviceType.ECLERK_M_T, 10, buildMftLikeDeviceManager(original.take(1))).single()
        // 400 bytes at 2 bytes per record give 200 records. At 10 s each, the last record is
        // 199·10 = 1990 s after the start.
        assertEquals(200, t.measuresCount)
        assertEquals(start.plusSeconds(1990), t.endDateTime)
        // A table of all 0xFF bytes gives no sessions.
        assertEquals(emptyList(), parse(DeviceType.ECLERK_M_T, 10, ByteArray(256) { 0xFF.toByte() }))
    }

    @Test
    fun sessionRunningPastTheEndOfTheDataAreaHasTwoRanges() {
        val area = SessionInfo.Builder.DATA_AREA_BYTES
        // 2PT records are 4 bytes: two fit before the end of the area, the next go to address 0.
        val ranges = listOf(area - 10 to area - 2, 0L to 12L)
        val t0 = deviceEpochSecondsToInstant(1000)
        val written = SessionInfo(t0, t0.plusSeconds(240), 5, 20, ranges)
        // The written end address, 11, is below the start address, area minus 10.
        assertEquals(listOf(written), parse(DeviceType.ECLERK_M_2PT, 60, buildMftLikeDeviceManager(listOf(written))))
    }

    @Test
    fun getDataRepliesBecomeSessionValuesAndATruncatedRecordIsDropped() {
        // 11 bytes for 3 records: two whole 4-byte records and 3 stray bytes.
        val session = SessionInfo(start, start.plusSeconds(60), 3, 11, listOf(0L to 11L))
        val batch = BatchBuilder(session.memorySize)
        // Two records of T=25.00/RH=50.00 and T=-1.00/RH=60.00, then a partial record.
        val bytes = byteArrayOf(0xC4.toByte(), 0x09, 0x88.toByte(), 0x13, 0x9C.toByte(), 0xFF.toByte(), 0x70, 0x17, 1, 2, 3)
        // The header [0x1B, 0, 6] limits the take to 6 bytes, and the 10 padding bytes after them
        // are ignored.
        assertEquals(6, batch.parseBatch(byteArrayOf(0x1B, 0, 6) + bytes.copyOfRange(0, 6) + ByteArray(10)))
        // The second reply brings the other 5 bytes, so the batch holds all 11.
        assertEquals(5, batch.parseBatch(byteArrayOf(0x1B, 0, 5) + bytes.copyOfRange(6, 11)))
        val adjust = DeviceAdjust.createDeviceAdjust(DeviceType.ECLERK_M_RHT, DeviceFlags(0, 0), ByteArray(0))
        val builder = DeviceData.Builder(adjust, listOf(session))
        // Hands the gathered bytes to the data builder. The 3 bytes after the second record do not
        // make a record and are dropped.
        batch.build { builder.parseData(session, it) }
        val data = builder.build().data.getValue(session)
        // 0x09C4 = 2500 and 0xFF9C = -100, read as hundredths, give 25.0 and -1.0. 0x1388 and
        // 0x1770 give 50.0 and 60.0.
        assertContentEquals(doubleArrayOf(25.0, -1.0), data[0])
        assertContentEquals(doubleArrayOf(50.0, 60.0), data[1])
        assertTrue(builder.build().hasMeasurements(session))

        // The one-channel layout keeps the whole records of a short reply too.
        val t = SessionInfo(start, start.plusSeconds(60), 3, 6, listOf(0L to 6L))
        val tBuilder = DeviceData.Builder(DeviceAdjust.createDeviceAdjust(DeviceType.ECLERK_M_T, DeviceFlags(0, 0), ByteArray(0)), listOf(t))
        // Three bytes hold one 2-byte record, 0x09C4 = 25.0, and one stray byte.
        tBuilder.parseData(t, byteArrayOf(0xC4.toByte(), 0x09, 1))
        assertContentEquals(doubleArrayOf(25.0), tBuilder.build().data.getValue(t)[0])
    }
}
