/*
 * Adds computed absolute humidity and dew point series to device session data, and builds the
 * chart series settings that describe them. The data builder appends one row per enabled derived
 * series after each session's existing rows. The settings builder lists the raw channels first,
 * then the derived series, with dataIdx counting up from the channel count. Both calls need the
 * same config and flags, and the indexes line up only when each session holds exactly one row per
 * raw channel.
 */
package com.garvimex

import androidx.compose.ui.graphics.Color
import com.garvimex.common.AppLanguage
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.isChannelNA
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC

fun buildChartsDeviceDataWithDerived(
    base: DeviceData,
    derivedCfg: DerivedHygroConfig?,
    showAh: Boolean,
    showDew: Boolean,
): DeviceData {
    // Returns base unchanged when there is no config or neither series is requested.
    if (derivedCfg == null || (!showAh && !showDew)) return base
    val devType = base.deviceType
    val chNum = devType.channelsNumber.coerceAtLeast(1)
    val tIdx = derivedCfg.tempRawIdx
    val rhIdx = derivedCfg.rhRawIdx
    // Both source indexes must be raw channels; with 2 channels, tIdx 2 is rejected and base comes
    // back as is.
    if (tIdx < 0 || rhIdx < 0 || tIdx >= chNum || rhIdx >= chNum) return base
    val newData = base.sessions.associateWith { session ->
        val rows = base.data[session] ?: emptyList()
        // A session lacking the temperature or humidity row keeps its rows untouched.
        if (rows.isEmpty() || rows.size <= maxOf(tIdx, rhIdx)) return@associateWith rows
        // n is the shorter of the first row's length and the session's measure count; 120 stored
        // values with measuresCount 100 give 100-point derived rows.
        val n = rows.firstOrNull()?.size?.coerceAtMost(session.measuresCount.toInt())
            ?: session.measuresCount.toInt()
        if (n <= 0) return@associateWith rows
        val tArr = rows[tIdx]
        val rhArr = rows[rhIdx]
        val out = rows.toMutableList()
        if (showAh) {
            val ah = DoubleArray(n) { i ->
                val t = tArr.getOrNull(i) ?: Double.NaN
                val rh = rhArr.getOrNull(i) ?: Double.NaN
                // A point becomes NaN when either input is missing, not finite or the device's NA
                // marker, so gaps in the source stay gaps in the result.
                if (!t.isFinite() || !rh.isFinite()) Double.NaN
                else if (isChannelNA(t, devType) || isChannelNA(rh, devType)) Double.NaN
                else calcAbsoluteHumidityGm3(t, rh)
            }
            // Absolute humidity is appended first, so with both on it sits directly after the raw
            // rows and dew point follows it.
            out.add(ah)
        }
        if (showDew) {
            val td = DoubleArray(n) { i ->
                val t = tArr.getOrNull(i) ?: Double.NaN
                val rh = rhArr.getOrNull(i) ?: Double.NaN
                if (!t.isFinite() || !rh.isFinite()) Double.NaN
                else if (isChannelNA(t, devType) || isChannelNA(rh, devType)) Double.NaN
                else calcDewPointC(t, rh)
            }
            out.add(td)
        }
        out
    }
    return base.withDataMap(newData)
}

fun buildChartsChannelSettingsForCharts(
    deviceType: DeviceType,
    derivedCfg: DerivedHygroConfig?,
    showAh: Boolean,
    showDew: Boolean,
    appLang: AppLanguage,
    ahLabel: String,
    tdLabel: String,
): List<ChannelChartSettings> {
    // Raw series take preset colours in turn, wrapping after the last, and use the raw index as
    // both origIdx and dataIdx.
    val base = deviceType.uiChannelEntries().mapIndexed { i, (r, ch) ->
        ChannelChartSettings(
            color = CHART_PRESET_COLORS[i % CHART_PRESET_COLORS.size],
            rawName = ch.chName,
            rawUnit = displayChannelUnit(deviceType, r, appLang),
            origIdx = r,
            dataIdx = r,
        )
    }.toMutableList()
    // Derived rows start after the raw channels; with 4 channels, absolute humidity gets 4 and dew
    // point 5, or dew point gets 4 when it is alone.
    var seriesIdx = deviceType.channelsNumber.coerceAtLeast(1)
    if (derivedCfg != null && showAh) {
        base.add(
            ChannelChartSettings(
                color = Color(0xFF0EA5A4),
                rawName = ahLabel,
                rawUnit = if (appLang == AppLanguage.EN) "g/m³" else "г/м³",
                origIdx = -1,
                dataIdx = seriesIdx++,
                derivedInternalId = "AH",
            ),
        )
    }
    if (derivedCfg != null && showDew) {
        base.add(
            ChannelChartSettings(
                color = Color(0xFF8B5CF6),
                rawName = tdLabel,
                rawUnit = "°C",
                origIdx = -1,
                dataIdx = seriesIdx++,
                derivedInternalId = "Td",
            ),
        )
    }
    return base
}
