package com.garvimex.device

import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.instantToDeviceEpochSeconds
import java.nio.charset.Charset
import java.time.Instant

/** Which fields the config blob holds; [wireBytes] is its size on the wire and in the .ecl file. */
enum class DeviceConfigParamKind(val wireBytes: Int, val hasHazard: Boolean) {
    BASIC(48, false),
    HAZARD(64, true);

    companion object {
        /** The hazard block is present when the logger reports [DeviceFlags.supportHazard]. */
        fun forLiveDevice(type: DeviceType, flags: DeviceFlags): DeviceConfigParamKind =
            if (flags.supportHazard) HAZARD else BASIC
    }
}

/** Size of the config blob read by GET_CONFIG and written by WRT_CONFIG: 64 with hazard, else 48. */
fun hidFileCtrlParamWireBytes(type: DeviceType, flags: DeviceFlags): Int =
    DeviceConfigParamKind.forLiveDevice(type, flags).wireBytes

/**
 * The logger's config blob (GET_CONFIG / WRT_CONFIG, .ecl header), little-endian:
 *
 * | off | size | field |
 * |---|---|---|
 * | 0 | 20 | name, windows-1251, NUL-padded, at most 19 bytes |
 * | 20 | 4 | period u32: bits 0-15 interval in seconds, bit 16 a flag kept as is |
 * | 24 | 1 | recordType: 0 TEMP, 1 AVERAGE |
 * | 25 | 1 | startType: 0 IMMEDIATE, 1 BUTTON, 2 TIME |
 * | 26 | 1 | bit 0 blinking, bit 1 scheduled |
 * | 27 | 1 | startDelayMinutes 0..60 |
 * | 28, 32, 36, 40 | 4 each | timeAlarm, timeRecStop, timeCycleStart, timeBatteryDeath |
 * | 44 | 4 | dateManufactured |
 * | 48 | 2 | hazardFlags: bit 0 latch on, bit 1 state, bit 2 latched Lo, bit 3 latched Hi |
 * | 50..61 | 2 each | hazardLvlLo, hazardLvlHi, hazardLvlLo2, hazardLvlHi2, hazardTimeLo, hazardTimeHi |
 * | 62 | 2 | reserved |
 *
 * Times are u32 device-clock seconds (since 2000-01-01 UTC); 0 means unset and reads as
 * [Instant.EPOCH]. Bytes from 48 exist only for [DeviceConfigParamKind.HAZARD]. Hazard levels are
 * raw values in the codec of channel 0 (RH levels of RHT in H100); times are in records.
 */
class DeviceConfig(rawData: ByteArray, val paramKind: DeviceConfigParamKind) {
    // At least the hazard size, so every field can be read; the payload is cut to the wire size.
    private val raw: ByteArray = rawData.copyOf(maxOf(rawData.size, DeviceConfigParamKind.HAZARD.wireBytes))

    private fun u8(off: Int): Int = raw[off].toInt() and 0xFF

    private fun u16(off: Int): Int = u8(off) or (u8(off + 1) shl 8)

    private fun u32(off: Int): Long = (u16(off).toLong() or (u16(off + 2).toLong() shl 16))

    private fun putU16(off: Int, v: Int) {
        raw[off] = v.toByte()
        raw[off + 1] = (v shr 8).toByte()
    }

    private fun putU32(off: Int, v: Long) {
        putU16(off, v.toInt())
        putU16(off + 2, (v shr 16).toInt())
    }

    private fun timeAt(off: Int): Instant = u32(off).let { if (it == 0L) Instant.EPOCH else deviceEpochSecondsToInstant(it) }

    private fun putTime(off: Int, t: Instant) = putU32(off, instantToDeviceEpochSeconds(t))

    private fun flag(off: Int, bit: Int): Boolean = u8(off) and bit != 0

    private fun putFlag(off: Int, bit: Int, on: Boolean) {
        raw[off] = (if (on) u8(off) or bit else u8(off) and bit.inv()).toByte()
    }

    var name: String
        get() {
            val end = (0 until NAME_FIELD_BYTES).firstOrNull { raw[it] == 0.toByte() } ?: NAME_FIELD_BYTES
            return String(raw, 0, end, NAME_CHARSET)
        }
        set(value) {
            val bytes = clampToDeviceNameLimit(value).toByteArray(NAME_CHARSET)
            raw.fill(0, 0, NAME_FIELD_BYTES)
            bytes.copyInto(raw, 0)
        }

    var period: Int
        get() = u32(20).toInt()
        set(value) = putU32(20, value.toLong() and 0xFFFFFFFFL)

    var recordType: RecordType
        get() = RecordType.entries.firstOrNull { it.code == u8(24) } ?: RecordType.UNKNOWN
        set(value) {
            raw[24] = value.code.toByte()
        }

    var startType: StartType
        get() = StartType.entries.firstOrNull { it.code == u8(25) } ?: StartType.UNKNOWN
        set(value) {
            raw[25] = value.code.toByte()
        }

    var blinking: Boolean
        get() = flag(26, 0x01)
        set(value) = putFlag(26, 0x01, value)

    var scheduled: Boolean
        get() = flag(26, 0x02)
        set(value) = putFlag(26, 0x02, value)

    val isBlinking: Boolean get() = blinking
    val isScheduled: Boolean get() = scheduled

    var startDelayMinutes: Int
        get() = u8(27)
        set(value) {
            raw[27] = value.coerceIn(0, 255).toByte()
        }

    var timeAlarm: Instant
        get() = timeAt(28)
        set(value) = putTime(28, value)

    var timeRecStop: Instant
        get() = timeAt(32)
        set(value) = putTime(32, value)

    var timeCycleStart: Instant
        get() = timeAt(36)
        set(value) = putTime(36, value)

    var timeBatteryDeath: Instant
        get() = timeAt(40)
        set(value) = putTime(40, value)

    val dateManufactured: Instant get() = timeAt(44)

    /** True when the blob carries the hazard block. */
    val hasHazard: Boolean get() = paramKind.hasHazard

    var hazardFlags: Int
        get() = u16(48)
        set(value) = putU16(48, value)

    val hazardTriggeredLo: Boolean get() = hazardFlags and 0x04 != 0
    val hazardTriggeredHi: Boolean get() = hazardFlags and 0x08 != 0

    var hazardLvlLo: Int
        get() = u16(50)
        set(value) = putU16(50, value)

    var hazardLvlHi: Int
        get() = u16(52)
        set(value) = putU16(52, value)

    var hazardLvlLo2: Int
        get() = u16(54)
        set(value) = putU16(54, value)

    var hazardLvlHi2: Int
        get() = u16(56)
        set(value) = putU16(56, value)

    var hazardTimeLo: Int
        get() = u16(58)
        set(value) = putU16(58, value)

    var hazardTimeHi: Int
        get() = u16(60)
        set(value) = putU16(60, value)

    /** The first [size] bytes of the blob, zero-padded, ready for WRT_CONFIG or the .ecl header. */
    fun toWritablePayload(size: Int): ByteArray = raw.copyOf(size)

    enum class RecordType(val code: Int) {
        TEMP(0),
        AVERAGE(1),
        UNKNOWN(0xFF),
    }

    enum class StartType(val code: Int) {
        IMMEDIATE(0),
        BUTTON(1),
        TIME(2),
        UNKNOWN(0xFF),
    }

    companion object {
        private const val NAME_FIELD_BYTES = 20

        /** Name bytes that fit; the last byte of the field stays 0. */
        const val NAME_MAX_BYTES = 19

        private val NAME_CHARSET: Charset = Charset.forName("windows-1251")

        fun deviceNameEncodedByteLength(name: String): Int = name.toByteArray(NAME_CHARSET).size

        fun deviceNameFitsInDeviceBuffer(name: String): Boolean = deviceNameEncodedByteLength(name) <= NAME_MAX_BYTES

        /** Drops characters from the end until the encoded name fits [NAME_MAX_BYTES]. */
        fun clampToDeviceNameLimit(name: String): String {
            var s = name
            while (!deviceNameFitsInDeviceBuffer(s)) s = s.dropLast(1)
            return s
        }

        /** Keeps the characters the device charset can store, without control characters. */
        fun sanitizeName(name: String): String {
            val encoder = NAME_CHARSET.newEncoder()
            return name.filter { !it.isISOControl() && encoder.canEncode(it) }
        }

        fun isValidStartDelayMinutes(minutes: Int): Boolean = minutes in 0..60
    }
}
