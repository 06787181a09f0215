/*
 * Saves the chart's display settings to the shared preference store and reads them back onto a
 * ChartState. persist writes the chart-wide values under keys starting with "chart_", then one key
 * group for each entry of st.channelSettings. restore reads the same keys and uses the values st
 * already holds as defaults. Both walk only the channels st has at the time of the call, so
 * restore reaches a channel only once it is in channelSettings.
 */
package com.garvimex.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import com.garvimex.ChannelChartSettings
import com.garvimex.ChartState

/**
 * The chart's display settings kept between runs: cursor, snap, smoothing, text sizes, grid lines,
 * and per device type and channel its colour, visibility and thresholds.
 */
object ChartDisplayPrefs {
    private const val P = "chart_"

    /**
     * The key ties per-channel values to the device type and to derivedInternalId, or to origIdx
     * when that is null: device type T with origIdx 2 and no derived id gives chart_T_2_.
     */
    private fun channelKey(st: ChartState, cs: ChannelChartSettings): String =
        "${P}${st.data.deviceType.name}_${cs.derivedInternalId ?: cs.origIdx}_"

    fun persist(st: ChartState) {
        appSettings.putBoolean("${P}cursor", st.showCursor)
        appSettings.putBoolean("${P}snap", st.cursorSnapToPoint)
        appSettings.putBoolean("${P}smooth", st.smoothCurves)
        appSettings.putFloat("${P}axis_text", st.axisTextSizeSp)
        appSettings.putFloat("${P}cursor_text", st.cursorTextSizeSp)
        appSettings.putInt("${P}grid_x", st.xGridLines)
        appSettings.putInt("${P}grid_y", st.yGridLines)
        st.channelSettings.forEach { cs ->
            val k = channelKey(st, cs)
            // The colour is stored as its packed ARGB int.
            appSettings.putInt("${k}color", cs.color.toArgb())
            appSettings.putBoolean("${k}visible", cs.visible)
            appSettings.putBoolean("${k}thr_on", cs.thresholdsOn)
            // The threshold limits are kept as the text the user entered, not as numbers.
            appSettings.putString("${k}thr_min", cs.threshMinText)
            appSettings.putString("${k}thr_max", cs.threshMaxText)
            appSettings.putBoolean("${k}thr_fit_y", cs.thresholdsFitYScale)
        }
    }

    /** Sets what was persisted on [st]; settings never saved keep the values [st] has. */
    fun restore(st: ChartState) {
        st.showCursor = appSettings.getBoolean("${P}cursor", st.showCursor)
        st.cursorSnapToPoint = appSettings.getBoolean("${P}snap", st.cursorSnapToPoint)
        st.smoothCurves = appSettings.getBoolean("${P}smooth", st.smoothCurves)
        st.axisTextSizeSp = appSettings.getFloat("${P}axis_text", st.axisTextSizeSp)
        st.cursorTextSizeSp = appSettings.getFloat("${P}cursor_text", st.cursorTextSizeSp)
        st.xGridLines = appSettings.getInt("${P}grid_x", st.xGridLines)
        st.yGridLines = appSettings.getInt("${P}grid_y", st.yGridLines)
        st.channelSettings.forEach { cs ->
            val k = channelKey(st, cs)
            // The colour is set only when a value was stored, so a channel that was never saved
            // keeps its current colour.
            appSettings.getIntOrNull("${k}color")?.let { cs.color = Color(it) }
            cs.visible = appSettings.getBoolean("${k}visible", cs.visible)
            cs.thresholdsOn = appSettings.getBoolean("${k}thr_on", cs.thresholdsOn)
            cs.threshMinText = appSettings.getString("${k}thr_min", cs.threshMinText)
            cs.threshMaxText = appSettings.getString("${k}thr_max", cs.threshMaxText)
            cs.thresholdsFitYScale = appSettings.getBoolean("${k}thr_fit_y", cs.thresholdsFitYScale)
        }
    }
}
