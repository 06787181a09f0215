/*
 * Turns a channel's raw-decoded base value into text for display. displayChannelUnit picks the
 * unit label and formatChannelValue converts and formats the number, and both choose their branch
 * by the channel kind that channelType finds. Each call reads the current unit choices from
 * DisplayUnitsPrefs, so a label and a number match only if those choices stay the same between the
 * two calls.
 */
package com.garvimex.device

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import java.util.Locale

/** True when [v] is the sensor-absent value of one of the channels of [type]. */
fun isChannelNA(v: Double, type: DeviceType): Boolean = type.channels.any { it.codec.naValue == v }

/**
 * An index past the channel list gives null, so the unit is empty and the value is shown
 * unconverted.
 */
private fun channelType(type: DeviceType, channelIndex: Int): DeviceChannel.Type? =
    type.channels.getOrNull(channelIndex)?.chType

/** The unit of channel [channelIndex] of [deviceType] in the units chosen in [DisplayUnitsPrefs]. */
fun displayChannelUnit(deviceType: DeviceType, channelIndex: Int, lang: AppLanguage): String {
    // Any language other than EN gets the Russian labels.
    val en = lang == AppLanguage.EN
    return when (channelType(deviceType, channelIndex)) {
        DeviceChannel.Type.TEMPERATURE ->
            if (DisplayUnitsPrefs.temperatureUnit() == TemperatureDisplayUnit.FAHRENHEIT) "°F" else "°C"
        DeviceChannel.Type.WETNESS -> "%"
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> if (en) "hPa" else "гПа"
            PressureHpaDisplayUnit.KPA -> if (en) "kPa" else "кПа"
            PressureHpaDisplayUnit.MMHG -> if (en) "mmHg" else "мм рт. ст."
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> if (en) "kgf/cm²" else "кгс/см²"
            PressureKgfDisplayUnit.MPA -> if (en) "MPa" else "МПа"
            PressureKgfDisplayUnit.BAR -> if (en) "bar" else "бар"
            PressureKgfDisplayUnit.PSI -> "psi"
        }
        null -> ""
    }
}

/**
 * [v] (in the channel's base unit) converted to the display unit of [displayChannelUnit] and
 * written with [DisplayUnitsPrefs.valueDecimals] decimals; a sensor-absent value gives "N/A".
 */
fun formatChannelValue(v: Double, deviceType: DeviceType, channelIndex: Int): String {
    // This check runs before any conversion, so a sensor-absent value is never scaled into a
    // number.
    if (isChannelNA(v, deviceType)) return "N/A"
    val shown = when (channelType(deviceType, channelIndex)) {
        DeviceChannel.Type.TEMPERATURE ->
            if (DisplayUnitsPrefs.temperatureUnit() == TemperatureDisplayUnit.FAHRENHEIT) v * 9.0 / 5.0 + 32.0 else v
        DeviceChannel.Type.PRESSURE -> when (DisplayUnitsPrefs.pressureHpaUnit()) {
            PressureHpaDisplayUnit.HPA -> v
            // For example, 1013 hPa becomes 101.3 kPa.
            PressureHpaDisplayUnit.KPA -> v / 10.0
            // For example, 1013 hPa × 0.750062 gives about 759.8 mmHg.
            PressureHpaDisplayUnit.MMHG -> v * HPA_TO_MMHG
        }
        DeviceChannel.Type.PRESSURE_KGF -> when (DisplayUnitsPrefs.pressureKgfUnit()) {
            PressureKgfDisplayUnit.KGF_PER_CM2 -> v
            PressureKgfDisplayUnit.MPA -> v * 0.0980665
            PressureKgfDisplayUnit.BAR -> v * 0.980665
            PressureKgfDisplayUnit.PSI -> v * 14.2233
        }
        else -> v
    }
    // Locale.ROOT keeps '.' as the decimal separator. With valueDecimals 1 the pattern is "%.1f",
    // so 77.0 is written as "77.0".
    return String.format(Locale.ROOT, "%.${DisplayUnitsPrefs.valueDecimals()}f", shown)
}

/** mmHg per hPa. */
internal const val HPA_TO_MMHG = 0.750062
