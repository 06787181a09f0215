/*
 * Checks how DeviceAdjust turns raw channel readings into values for each logger type. It also
 * checks how absent-sensor codes are flagged, how a last-measure reply is decoded, and how
 * calibration-block checksums are verified per type. adjustPayload builds calibration blocks with
 * floats in chosen slots and a matching checksum, so the tests can set zero offsets and slopes
 * directly.
 */
package com.garvimex.device.adjust

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.isChannelNA
import com.garvimex.hid.Checksum
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** An adjust payload of [size] bytes with [floats] from byte 2 and a valid checksum. */
internal fun adjustPayload(size: Int, vararg floats: Float): ByteArray {
    val bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
    // Byte 0 holds the block size.
    bb.put(0, size.toByte())
    // Float i sits at byte 2 + 4·i, little-endian. Any slot not filled stays zero.
    floats.forEachIndexed { i, f -> bb.putFloat(2 + 4 * i, f) }
    val p = bb.array()
    // The checksum covers every byte except the last two and is stored low byte first in them. For
    // size 30 it covers bytes 0 to 27.
    val sum = Checksum.fletcher16UsbLegacy(p, size - 2)
    p[size - 2] = sum.toByte()
    p[size - 1] = (sum shr 8).toByte()
    return p
}

class DeviceAdjustTest {
    private val flags = DeviceFlags(0, 0)

    /**
     * Builds the DeviceAdjust for the type from the payload and decodes the raw readings in
     * channel order.
     */
    private fun decode(type: DeviceType, payload: ByteArray, vararg raw: Int): DoubleArray =
        DeviceAdjust.createDeviceAdjust(type, flags, payload).decode(raw)

    @Test
    fun rawValuesDecodePerTypeAndChannel() {
        // 0xF830 is -2000 as a signed 16-bit value and is expected as -20.0.
        assertEquals(-20.0, DeviceAdjust.createDeviceAdjust(DeviceType.ECLERK_M_T, flags, ByteArray(16)).decode(0xF830))
        // 2PT: centikelvin, then (base + zero) * slope per channel.
        val pt = decode(DeviceType.ECLERK_M_2PT, adjustPayload(38, 0.5f, 2f, 0f, 1f), 29815, 27315)
        assertEquals((25.0 + 0.5) * 2.0, pt[0], 1e-9)
        assertEquals(0.0, pt[1], 1e-9)
        // No calibration data is passed for RHT. 0xFDF3 is -525 signed and gives -5.25, and 4550
        // gives 45.5.
        assertContentEquals(doubleArrayOf(-5.25, 45.5), decode(DeviceType.ECLERK_M_RHT, ByteArray(0), 0xFDF3, 4550))
        // K: the thermocouple channel in 0.1 °C, Tx with offset data[4] and slope data[5].
        val k = decode(DeviceType.ECLERK_M_K, adjustPayload(30, 0f, 0f, 0f, 0f, 1f, 1.5f), 8125, 2000)
        // 8125 tenths is 812.5. The Tx raw value 2000 becomes 20.0, which plus offset 1 and times
        // slope 1.5 gives 31.5.
        assertEquals(812.5, k[0], 1e-9)
        assertEquals((20.0 + 1.0) * 1.5, k[1], 1e-9)
        // P and WS scale their channels differently. For P, 10132 becomes 1013.2 but 2150 becomes
        // 21.5. For WS, 50, 10000 and 7450 become 0.5, 100.0 and 745.0.
        assertContentEquals(doubleArrayOf(1013.2, 21.5), decode(DeviceType.ECLERK_M_P, ByteArray(79), 10132, 2150))
        assertContentEquals(doubleArrayOf(0.5, 100.0, 745.0), decode(DeviceType.ECLERK_M_WS, ByteArray(0), 50, 10000, 7450))
    }

    @Test
    fun sensorAbsentCodesAreFlaggedAndSkipCalibration() {
        // For 2PT, 0xFFFF on channel 0 stays flagged even with a zero of 3 and a slope of 2 in the
        // block. 0x8000 on channel 1 is decoded as a reading.
        val pt = decode(DeviceType.ECLERK_M_2PT, adjustPayload(38, 3f, 2f, 3f, 2f), 0xFFFF, 0x8000)
        assertTrue(isChannelNA(pt[0], DeviceType.ECLERK_M_2PT))
        assertFalse(isChannelNA(pt[1], DeviceType.ECLERK_M_2PT))
        // For RHT both 0x8000 and 0xFFFF are flagged, while an ordinary -20.0 is not.
        val rht = decode(DeviceType.ECLERK_M_RHT, ByteArray(0), 0x8000, 0xFFFF)
        assertTrue(rht.all { isChannelNA(it, DeviceType.ECLERK_M_RHT) })
        assertFalse(isChannelNA(-20.0, DeviceType.ECLERK_M_RHT))
    }

    @Test
    fun lastMeasureReplyGivesNumberAndDecodedChannels() {
        val dev = Device.fromEcl(DeviceType.ECLERK_M_RHT, 1, DeviceConfig(ByteArray(48), DeviceConfigParamKind.BASIC))
        // Bytes 2 to 5 hold record number 0x0000012A, which is 298. Then 0x09C4 = 2500 and 0x1388
        // = 5000 decode to 25.0 and 50.0.
        val reply = byteArrayOf(0x21, 2, 0x2A, 0x01, 0, 0, 0xC4.toByte(), 0x09, 0x88.toByte(), 0x13)
        val lm = LastMeasure.makeWith(dev, reply)
        assertEquals(298L, lm.lastNum)
        assertContentEquals(doubleArrayOf(25.0, 50.0), lm.values)
    }

    @Test
    fun adjustChecksumIsVerifiedPerType() {
        // 0xC8F0 is the standard Fletcher-16 result for "abcde".
        assertEquals(0xC8F0, Checksum.fletcher16UsbLegacy("abcde".toByteArray(), 5))
        val ok = adjustPayload(30, 0f, 0f, 0f, 0f, 0.25f, 1f)
        assertTrue(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_K, ok))
        // Incrementing byte 20, inside the 0.25f slot at bytes 18 to 21, breaks the checksum.
        assertFalse(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_K, ok.copyOf().also { it[20]++ }))
        // The same 30-byte block is rejected for 2PT, whose blocks in these tests are 38 bytes.
        assertFalse(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_2PT, ok))
        // An empty block passes for RHT, which these tests decode with no calibration data.
        assertTrue(LegacyAdjustVerify.calibrBlockCrcOk(DeviceType.ECLERK_M_RHT, ByteArray(0)))
    }
}
