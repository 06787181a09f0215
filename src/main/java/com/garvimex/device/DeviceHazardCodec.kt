package com.garvimex.device

import com.garvimex.device.adjust.RawCodec
import com.garvimex.reports.HazardThreshold
import kotlin.math.ceil

/**
 * Hazard thresholds in the config blob ([DeviceConfig] bytes 48..61).
 *
 * A level is the raw u16 of channel 0 in its [RawCodec] (not calibrated); for P the UI enters it
 * in mmHg and it is stored as P10 (hPa = mmHg / 0.750062). RHT keeps its RH levels in
 * hazardLvlLo2/Hi2 (H100). A side is off when its level is the type's off value: 0 for 2PT and P,
 * 0x8000 for RHT, 7024 for the others. Times are in records: ticks = ceil(seconds / interval).
 */
object DeviceHazardCodec {
    fun encodeHazardMainValue(type: DeviceType, value: Double): Int =
        if (type == DeviceType.ECLERK_M_P) {
            RawCodec.P10.toRaw(value / HPA_TO_MMHG)
        } else {
            type.channels.first().codec.toRaw(value)
        }

    fun encodeHazardRhValue(value: Double): Int = RawCodec.H100.toRaw(value)

    fun secondsToHazardTicks(seconds: Int, period: Int): Int {
        val interval = (period and 0xFFFF).coerceAtLeast(1)
        if (seconds <= 0) return 0
        return ceil(seconds.toDouble() / interval).toInt().coerceAtMost(0xFFFF)
    }

    /** The level that switches a side off for [type]. */
    internal fun offLevel(type: DeviceType): Int = when (type) {
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> 0
        DeviceType.ECLERK_M_RHT -> 0x8000
        else -> 7024
    }

    /**
     * One [HazardThreshold] per raw channel, in the channels' base units: channel 0 from
     * Lo/Hi, the RH channel of RHT from Lo2/Hi2, none for the others. A side that is off is null.
     */
    fun toUiHazardThresholds(config: DeviceConfig, type: DeviceType): List<HazardThreshold> {
        val off = offLevel(type)
        fun level(raw: Int, codec: RawCodec): Double? = if (raw == off) null else codec.base(raw)
        val main = type.channels.first().codec
        return List(type.channelsNumber.coerceAtLeast(1)) { i ->
            when {
                i == 0 -> HazardThreshold(level(config.hazardLvlLo, main), level(config.hazardLvlHi, main))
                i == 1 && type == DeviceType.ECLERK_M_RHT ->
                    HazardThreshold(level(config.hazardLvlLo2, RawCodec.H100), level(config.hazardLvlHi2, RawCodec.H100))
                else -> HazardThreshold(null, null)
            }
        }
    }
}
