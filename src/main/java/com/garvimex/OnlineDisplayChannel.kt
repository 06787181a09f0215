package com.garvimex

import androidx.compose.ui.graphics.Color

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import com.garvimex.reports.reportExportChannelColumnTitle
import com.garvimex.reports.reportExportDerivedHygroColumnTitles
import com.garvimex.reports.reportExportPdfCompactChannelHeader
import com.garvimex.reports.reportExportPdfDerivedShortTitles
import com.garvimex.theme.DS
import java.util.Locale

/** Канал онлайн-дашборда, в т.ч. производный. */
internal data class OnlineDisplayChannel(
    val dataSeriesIndex: Int,
    val rawDeviceChannelIndex: Int,
    val name: String,
    val chartShortName: String,
    val unit: String,
    val type: DeviceChannel.Type,
    val color: Color,
    val isDerived: Boolean = false,
    val derivedKind: String? = null,
)

/** [OnlineDisplayChannel.derivedKind] of the dew point and of the absolute humidity. */
internal const val DERIVED_DEW_POINT = "dew_point"
internal const val DERIVED_ABS_HUMIDITY = "abs_humidity"

/**
 * The channels the Online screen shows for [type]: its own channels (series index = raw index),
 * then, when it measures T and RH, the dew point and the absolute humidity computed from them.
 */
internal fun onlineDisplayChannels(type: DeviceType, lang: AppLanguage): List<OnlineDisplayChannel> {
    val entries = type.uiChannelEntries()
    val own = entries.map { (raw, ch) ->
        OnlineDisplayChannel(
            dataSeriesIndex = raw,
            rawDeviceChannelIndex = raw,
            name = reportExportChannelColumnTitle(ch, raw, type, lang),
            chartShortName = reportExportPdfCompactChannelHeader(ch, raw, type, lang),
            unit = displayChannelUnit(type, raw, lang),
            type = ch.chType,
            color = DS.ChannelColors[raw % DS.ChannelColors.size],
        )
    }
    val cfg = DerivedHygroConfig.forDeviceType(type) ?: return own
    val (dewFull, ahFull) = reportExportDerivedHygroColumnTitles(lang)
    val (dewShort, ahShort) = reportExportPdfDerivedShortTitles(lang)
    val n = entries.size
    return own + listOf(
        OnlineDisplayChannel(
            n, cfg.tempRawIdx, dewFull, dewShort, "°C", DeviceChannel.Type.TEMPERATURE,
            DS.ChannelColors[n % DS.ChannelColors.size], isDerived = true, derivedKind = DERIVED_DEW_POINT,
        ),
        OnlineDisplayChannel(
            n + 1, cfg.rhRawIdx, ahFull, ahShort, if (lang == AppLanguage.EN) "g/m³" else "г/м³",
            DeviceChannel.Type.WETNESS, DS.ChannelColors[(n + 1) % DS.ChannelColors.size],
            isDerived = true, derivedKind = DERIVED_ABS_HUMIDITY,
        ),
    )
}

/**
 * This channel's value in one sample's raw channel [values] of a [type] logger: its own value, or Td /
 * AH from T and RH; NaN when missing, and for a derived channel also when T or RH is sensor-absent.
 */
internal fun OnlineDisplayChannel.valueIn(values: DoubleArray, type: DeviceType): Double {
    if (!isDerived) return values.getOrElse(rawDeviceChannelIndex) { Double.NaN }
    val cfg = DerivedHygroConfig.forDeviceType(type) ?: return Double.NaN
    val t = values.getOrElse(cfg.tempRawIdx) { Double.NaN }
    val rh = values.getOrElse(cfg.rhRawIdx) { Double.NaN }
    if (t.isNaN() || rh.isNaN() || isChannelNA(t, type) || isChannelNA(rh, type)) return Double.NaN
    return if (derivedKind == DERIVED_DEW_POINT) calcDewPointC(t, rh) else calcAbsoluteHumidityGm3(t, rh)
}

/** [v] as the table writes it: in the display unit, or with the chosen decimals for a derived value. */
internal fun OnlineDisplayChannel.formatValue(v: Double, type: DeviceType): String = when {
    v.isNaN() -> ""
    isDerived -> String.format(Locale.ROOT, "%.${DisplayUnitsPrefs.valueDecimals()}f", v)
    else -> formatChannelValue(v, type, rawDeviceChannelIndex)
}
