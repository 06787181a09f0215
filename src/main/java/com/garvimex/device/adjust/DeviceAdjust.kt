package com.garvimex.device.adjust

import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * How one channel stores its value in a raw u16 (measure records, GET_MEASURE_LAST, hazard
 * levels).
 *
 * | codec | raw | base value | sensor-absent code |
 * |---|---|---|---|
 * | S100 | i16 | raw / 100 °C | 0x8000 |
 * | S10 | i16 | raw / 10 °C | 0x8000 |
 * | K100 | u16 | raw / 100 − 273.15 °C | 0xFFFF |
 * | H100 | u16 | raw / 100 %RH | 0xFFFF |
 * | P10 | u16 | raw / 10 hPa | 0xFFFF |
 *
 * The sensor-absent code decodes to [naValue] (the base value of the code, never calibrated).
 */
enum class RawCodec(
    private val signed: Boolean,
    private val divisor: Double,
    private val zero: Double,
    val naCode: Int,
) {
    S100(true, 100.0, 0.0, 0x8000),
    S10(true, 10.0, 0.0, 0x8000),
    K100(false, 100.0, -273.15, 0xFFFF),
    H100(false, 100.0, 0.0, 0xFFFF),
    P10(false, 10.0, 0.0, 0xFFFF);

    /** The uncalibrated physical value of [raw] (only its low 16 bits count). */
    fun base(raw: Int): Double {
        val r = raw and 0xFFFF
        val v = if (signed && r >= 0x8000) r - 0x10000 else r
        return v / divisor + zero
    }

    val naValue: Double get() = base(naCode)

    /**
     * The raw u16 nearest to [value], clamped to the codec's range without reaching [naCode]; NaN
     * and infinities give [naCode].
     */
    fun toRaw(value: Double): Int {
        if (!value.isFinite()) return naCode
        val r = Math.round((value - zero) * divisor)
        val clamped = if (signed) r.coerceIn(-0x7FFFL, 0x7FFFL) else r.coerceIn(0L, 0xFFFEL)
        return clamped.toInt() and 0xFFFF
    }
}

/**
 * Adjust (calibration) payload of a logger and the raw → physical decoding it drives.
 *
 * Payload (GET_ADJUST / WRT_ADJUST, the .ecl calibr block): byte 0 = total length N; sizes
 * T 16, 2PT 38, K 30, P 79; RHT, WS and UNKNOWN have none. Floats are IEEE-754 f32 LE.
 * - T: [1..13] reserved, [14..15] checksum.
 * - 2PT: [1] 0, [2..17] four floats [DeviceAdjustPT.udata] (T1 zero, T1 slope, T2 zero, T2 slope),
 *   [18..35] reserved, [36..37] checksum.
 * - K: [1] 0, [2..25] six floats [DeviceAdjustK.data] (data[4] Tx offset, data[5] Tx slope, the
 *   rest reserved), [26..27] reserved, [28..29] checksum.
 * - P: [1..76] reserved (factory data), [77..78] checksum.
 *
 * The checksum is `Checksum.fletcher16UsbLegacy(payload, N - 2)`, low byte first at [N-2]
 * (checked by [com.garvimex.device.LegacyAdjustVerify]).
 *
 * Decoding: each channel of [deviceType] has a [RawCodec]; the base value is then calibrated:
 * 2PT channel i `(base + udata[2i]) * udata[2i+1]`, K channel 1 `(base + data[4]) * data[5]`,
 * everything else as is. The sensor-absent code gives [RawCodec.naValue].
 */
open class DeviceAdjust internal constructor(
    val deviceType: DeviceType,
) {
    private val codecs = deviceType.channels.map { it.codec }

    /** Decodes one raw value of channel 0 (the single-array layout). */
    fun decode(raw: Int): Double = decodeChannel(0, raw)

    /** Decodes one record: [raw] holds one value per channel, in channel order. */
    fun decode(raw: IntArray): DoubleArray = DoubleArray(raw.size) { decodeChannel(it, raw[it]) }

    /** Inverse of [decode] for [channel]; NaN and the sensor-absent value give the absent code. */
    internal fun encode(channel: Int, value: Double): Int {
        val codec = codecOf(channel)
        if (value.isNaN() || value == codec.naValue) return codec.naCode
        return codec.toRaw(uncalibrate(channel, value))
    }

    private fun decodeChannel(channel: Int, raw: Int): Double {
        val codec = codecOf(channel)
        val r = raw and 0xFFFF
        return if (r == codec.naCode) codec.naValue else calibrate(channel, codec.base(r))
    }

    private fun codecOf(channel: Int): RawCodec = codecs.getOrElse(channel) { RawCodec.S100 }

    protected open fun calibrate(channel: Int, base: Double): Double = base

    protected open fun uncalibrate(channel: Int, value: Double): Double = value

    companion object {
        fun createDeviceAdjust(type: DeviceType, flags: DeviceFlags, payload: ByteArray): DeviceAdjust =
            when (type) {
                DeviceType.ECLERK_M_2PT -> DeviceAdjustPT(type, payload)
                DeviceType.ECLERK_M_K -> DeviceAdjustK(type, payload)
                else -> DeviceAdjust(type)
            }

        /** [count] f32 LE values from [offset]; values past the end of [payload] read as 0. */
        internal fun floatsAt(payload: ByteArray, offset: Int, count: Int): FloatArray {
            val bb = ByteBuffer.wrap(payload.copyOf(maxOf(payload.size, offset + 4 * count)))
                .order(ByteOrder.LITTLE_ENDIAN)
            return FloatArray(count) { bb.getFloat(offset + 4 * it) }
        }

        /** Adjust payload length N of [type], or null when the type has no payload. */
        internal fun payloadSize(type: DeviceType): Int? = when (type) {
            DeviceType.ECLERK_M_T -> 16
            DeviceType.ECLERK_M_2PT -> 38
            DeviceType.ECLERK_M_K -> 30
            DeviceType.ECLERK_M_P -> 79
            else -> null
        }
    }
}

/** 2PT: [udata] = T1 zero, T1 slope, T2 zero, T2 slope (payload bytes 2..17). */
class DeviceAdjustPT internal constructor(type: DeviceType, payload: ByteArray) : DeviceAdjust(type) {
    val udata: FloatArray = floatsAt(payload, 2, 4)

    override fun calibrate(channel: Int, base: Double): Double =
        if (channel > 1) base else (base + udata[2 * channel]) * udata[2 * channel + 1]

    override fun uncalibrate(channel: Int, value: Double): Double =
        if (channel > 1) value else value / udata[2 * channel + 1] - udata[2 * channel]
}

/** K: [data] = six floats (payload bytes 2..25); data[4] is the Tx offset, data[5] the Tx slope. */
class DeviceAdjustK internal constructor(type: DeviceType, payload: ByteArray) : DeviceAdjust(type) {
    val data: FloatArray = floatsAt(payload, 2, 6)

    /** The cold-junction (Tx, channel 1) temperature of [raw] before the Tx offset and slope. */
    fun legacyColdAfterCalibrateTx(raw: Int): Double = RawCodec.S100.base(raw)

    override fun calibrate(channel: Int, base: Double): Double =
        if (channel == 1) (base + data[4]) * data[5] else base

    override fun uncalibrate(channel: Int, value: Double): Double =
        if (channel == 1) value / data[5] - data[4] else value
}
