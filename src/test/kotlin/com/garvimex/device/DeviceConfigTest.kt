/*
 * Checks how a 64-byte config blob for a hazard-capable ECLERK_M_T logger is read and written. The
 * Builder collects the blob from GET_CONFIG replies, and DeviceConfig decodes its fields.
 * toWritablePayload encodes the edits back, and a second DeviceConfig must read the same values
 * from the result. The hand-laid blob fixes the offsets: name from byte 0, period at 20, start
 * settings at 24 to 27, manufacture date at 44, hazard flags at 48 and the low level at 50.
 */
package com.garvimex.device

import com.garvimex.common.deviceEpochSecondsToInstant
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class DeviceConfigTest {
    /**
     * With exid 1 the writable size is 64. With DeviceFlags(0, 0) it is 48, as the last assertion
     * checks.
     */
    private val hazardFlags = DeviceFlags(subtype = 0, exid = 1)

    /** A 64-byte blob laid out by hand: name "Склад", period 0x1003C, BUTTON, blinking, latched Hi. */
    private fun blob(): ByteArray = ByteArray(64).also { b ->
        "Склад".toByteArray(charset("windows-1251")).copyInto(b, 0)
        // The period is a little-endian 32-bit value at byte 20: 0x3C at byte 20 and 0x01 at byte
        // 22 give 0x1003C.
        b[20] = 0x3C; b[22] = 0x01
        b[24] = 1; b[25] = 1; b[26] = 0x01; b[27] = 15
        b[44] = 0x10; b[45] = 0x27 // dateManufactured = 10000 s after 2000-01-01
        b[48] = 0x09 // latch on + latched Hi
        b[50] = 0x70; b[51] = 0x1B // hazardLvlLo = 7024
        b[58] = 3
    }

    @Test
    fun blobIsReadThroughGetConfigRepliesEvenWithAOneByteLastChunk() {
        // This type reply makes the builder expect 64 config bytes.
        val typeReply = byteArrayOf(0x10, 4, 1, 0, 1, 0)
        val builder = Device.Builder(typeReply)
        assertEquals(64, builder.rawSizeExpected)
        val raw = blob()
        // Each reply is [0x17, 0, length] followed by the data. After 63 bytes the blob is one
        // short, so filled stays false until the one-byte chunk arrives.
        builder.parseConfig(byteArrayOf(0x17, 0, 63) + raw.copyOfRange(0, 63))
        assertFalse(builder.filled)
        builder.parseConfig(byteArrayOf(0x17, 0, 1) + raw.copyOfRange(63, 64))
        assertTrue(builder.filled)
    }

    @Test
    fun fieldsRoundTripThroughTheWritablePayload() {
        val size = hidFileCtrlParamWireBytes(DeviceType.ECLERK_M_T, hazardFlags)
        val cfg = DeviceConfig(blob(), DeviceConfigParamKind.forLiveDevice(DeviceType.ECLERK_M_T, hazardFlags))
        assertEquals("Склад", cfg.name)
        assertEquals(0x1003C, cfg.period)
        assertEquals(DeviceConfig.RecordType.AVERAGE, cfg.recordType)
        assertEquals(DeviceConfig.StartType.BUTTON, cfg.startType)
        assertTrue(cfg.isBlinking)
        assertFalse(cfg.isScheduled)
        assertEquals(15, cfg.startDelayMinutes)
        assertEquals(deviceEpochSecondsToInstant(10000), cfg.dateManufactured)
        assertEquals(Instant.EPOCH, cfg.timeAlarm)
        assertTrue(cfg.hazardTriggeredHi)
        assertFalse(cfg.hazardTriggeredLo)
        assertEquals(7024, cfg.hazardLvlLo)
        assertEquals(3, cfg.hazardTimeLo)

        val alarm = Instant.parse("2026-03-01T08:00:00Z")
        cfg.name = "Холодильная камера №12 длинная"
        // Keeps the 0x10000 bit and sets the rest to 300: 0x10000 or 0x12C is 0x1012C, which is
        // checked below.
        cfg.period = (cfg.period and 0x10000) or 300
        cfg.startType = DeviceConfig.StartType.TIME
        cfg.scheduled = true
        cfg.timeAlarm = alarm
        cfg.timeBatteryDeath = Instant.EPOCH
        // 0x09 and 3 is 1, so the latched-Hi bit 3 is cleared while bit 0 stays set.
        cfg.hazardFlags = cfg.hazardFlags and 3
        cfg.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(DeviceType.ECLERK_M_T, -18.5)

        val payload = cfg.toWritablePayload(size)
        assertEquals(64, payload.size)
        val back = DeviceConfig(payload, DeviceConfigParamKind.HAZARD)
        // The name is cut to 19 windows-1251 bytes and ends after "камера " with its space.
        assertEquals("Холодильная камера ", back.name)
        assertEquals(19, DeviceConfig.deviceNameEncodedByteLength(back.name))
        assertEquals(0x1012C, back.period)
        assertEquals(DeviceConfig.StartType.TIME, back.startType)
        assertTrue(back.isBlinking && back.isScheduled)
        assertEquals(alarm, back.timeAlarm)
        assertEquals(Instant.EPOCH, back.timeBatteryDeath)
        assertEquals(1, back.hazardFlags)
        // -18.5 is stored as -1850 in 16-bit two's complement, which is 0xF8C6.
        assertEquals(0xF8C6, back.hazardLvlHi)
        assertEquals(7024, back.hazardLvlLo)
        // No setter touched bytes 44 to 47, the manufacture date, and they pass into the payload
        // unchanged.
        assertContentEquals(blob().copyOfRange(44, 48), payload.copyOfRange(44, 48))
        assertEquals(48, hidFileCtrlParamWireBytes(DeviceType.ECLERK_M_T, DeviceFlags(0, 0)))
    }
}
