package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.graphics.Color
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.device.data.DeviceData
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.reports.HazardThreshold
import java.time.Instant
import java.util.Locale
import kotlin.math.abs

val CHART_PRESET_COLORS =
    listOf(
        Color(0xFF1565C0),
        Color(0xFFBF360C),
        Color(0xFF2E7D32),
        Color(0xFF6A1B9A),
        Color(0xFF00695C),
    )

fun lttbDownsample(
    values: DoubleArray,
    fromIdx: Int,
    toIdx: Int,
    targetCount: Int,
): IntArray {
    val rangeSize = toIdx - fromIdx + 1
    // Below 3 targets there is no room for the fixed first and last points plus a bucket, so every
    // index in the range is returned.
    if (targetCount >= rangeSize || targetCount < 3) {
        return IntArray(rangeSize) { fromIdx + it }
    }
    val result = IntArray(targetCount)
    result[0] = fromIdx
    result[targetCount - 1] = toIdx
    // The first and last points are fixed and the inner points are split into targetCount - 2
    // buckets. For example, a range of 102 with a target of 12 gives buckets of 10.
    val bucketSize = (rangeSize - 2).toDouble() / (targetCount - 2)
    var aIdx = fromIdx
    for (i in 1 until targetCount - 1) {
        val bucketStart = (fromIdx + 1 + ((i - 1) * bucketSize)).toInt()
        val bucketEnd = ((fromIdx + 1 + (i * bucketSize)).toInt()).coerceAtMost(toIdx - 1)
        val nextBucketStart = (fromIdx + 1 + (i * bucketSize)).toInt()
        val nextBucketEnd = ((fromIdx + 1 + ((i + 1) * bucketSize)).toInt()).coerceAtMost(toIdx)
        var avgX = 0.0
        var avgY = 0.0
        var count = 0
        for (j in nextBucketStart..nextBucketEnd) {
            if (j in fromIdx..toIdx) {
                avgX += j
                avgY += values[j]
                count++
            }
        }
        if (count > 0) {
            avgX /= count
            avgY /= count
        }
        // Starting below zero lets the first candidate win even when every triangle area is 0.
        var maxArea = -1.0
        var bestIdx = bucketStart
        for (j in bucketStart..bucketEnd) {
            if (j !in fromIdx..toIdx) continue
            // This is twice the area of the triangle formed by the last chosen point, the
            // candidate and the next bucket's average, halved.
            val area = abs((aIdx - avgX) * (values[j] - values[aIdx]) - (aIdx - j) * (avgY - values[aIdx])) * 0.5
            if (area > maxArea) {
                maxArea = area
                bestIdx = j
            }
        }
        result[i] = bestIdx
        aIdx = bestIdx
    }
    return result
}

fun hasSessionBoundaryBetween(
    boundaries: IntArray,
    fromIdx: Int,
    toIdx: Int,
): Boolean {
    // The boundaries must be sorted ascending. The result is true only for a boundary b with
    // fromIdx < b < toIdx, so adjacent indices never straddle one.
    if (boundaries.isEmpty() || toIdx <= fromIdx + 1) return false
    var lo = 0
    var hi = boundaries.lastIndex
    while (lo <= hi) {
        val mid = (lo + hi) ushr 1
        // This ends with lo at the first boundary greater than fromIdx.
        if (boundaries[mid] <= fromIdx) lo = mid + 1 else hi = mid - 1
    }
    return lo < boundaries.size && boundaries[lo] < toIdx
}

/**
 * One plotted series: its colour, visibility and violation thresholds (texts as typed, in the
 * channel's base unit). [origIdx] is the raw channel index (-1 for a derived series), [dataIdx]
 * the row of the series in the session data.
 */
@Stable
class ChannelChartSettings(
    color: Color,
    val rawName: String,
    val rawUnit: String,
    val origIdx: Int,
    val dataIdx: Int,
    val derivedInternalId: String? = null,
) {
    var color by mutableStateOf(color)
    var visible by mutableStateOf(true)
    var thresholdsOn by mutableStateOf(false)
    var threshMinText by mutableStateOf("")
    var threshMaxText by mutableStateOf("")
    var thresholdsFitYScale by mutableStateOf(false)

    val plotChannelName: String get() = rawName

    /** The lower bound, or null when thresholds are off or the text is no number. */
    fun thresholdMin(): Double? = if (thresholdsOn) parseThreshold(threshMinText) else null

    fun thresholdMax(): Double? = if (thresholdsOn) parseThreshold(threshMaxText) else null

    private fun parseThreshold(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()
}

/**
 * The chart of the loaded sessions: the series of [channelSettings] (in the same order) laid one
 * session after another, the view window over their indexes and the display settings that the
 * settings panel edits.
 */
@Stable
class ChartState(val data: DeviceData, val channelSettings: List<ChannelChartSettings>) {
    var showCursor by mutableStateOf(true)
    var cursorSnapToPoint by mutableStateOf(true)
    var smoothCurves by mutableStateOf(false)
    var axisTextSizeSp by mutableFloatStateOf(11f)
    var cursorTextSizeSp by mutableFloatStateOf(12f)
    var xGridLines by mutableIntStateOf(6)
    var yGridLines by mutableIntStateOf(5)
    var axisFractionDigits by mutableIntStateOf(DisplayUnitsPrefs.valueDecimals())

    /** Catalog indexes of the sessions chosen for loading; empty means all. */
    val selectedSessionIndexes: SnapshotStateList<Int> = mutableStateListOf()

    /** Index of the first point of every session after the first, ascending. */
    val sessionStarts: IntArray

    private val pointTimesMs: LongArray

    val channels: List<DoubleArray>

    init {
        val loaded = data.sessions.mapNotNull { s ->
            val rows = data.data[s] ?: return@mapNotNull null
            val n = rows.firstOrNull()?.size ?: 0
            if (n > 0) Triple(s, rows, n) else null
        }
        val total = loaded.sumOf { it.third }
        sessionStarts = IntArray((loaded.size - 1).coerceAtLeast(0))
        pointTimesMs = LongArray(total)
        channels = channelSettings.map { DoubleArray(total) }
        var offset = 0
        loaded.forEachIndexed { k, (s, rows, n) ->
            if (k > 0) sessionStarts[k - 1] = offset
            val startMs = s.startDateTime.toEpochMilli()
            val periodMs = if (s.measuresCount > 1) {
                (s.endDateTime.toEpochMilli() - startMs) / (s.measuresCount - 1)
            } else {
                0L
            }
            for (i in 0 until n) pointTimesMs[offset + i] = startMs + i * periodMs
            channelSettings.forEachIndexed { ci, cs ->
                val row = rows.getOrNull(cs.dataIdx)
                for (i in 0 until n) channels[ci][offset + i] = row?.getOrNull(i) ?: Double.NaN
            }
            offset += n
        }
    }

    val pointCount: Int get() = pointTimesMs.size

    private var viewStart by mutableIntStateOf(0)
    private var viewEnd by mutableIntStateOf((pointCount - 1).coerceAtLeast(0))

    /** Y zoom around the fitted range: 2 shows half of it. */
    var yZoom by mutableFloatStateOf(1f)

    fun viewStartIdx(): Int = viewStart

    /** The last index in view (inclusive). */
    fun viewEndIdx(): Int = viewEnd

    fun timeAt(idx: Int): Instant = Instant.ofEpochMilli(pointTimesMs[idx.coerceIn(0, pointCount - 1)])

    /** Shows all points and drops the Y zoom. */
    fun autoZoom() {
        viewStart = 0
        viewEnd = (pointCount - 1).coerceAtLeast(0)
        yZoom = 1f
    }

    /** Zooms X by [factor] (above 1 zooms in) keeping the point at [anchor] (0..1 of the view) in place. */
    fun zoomX(factor: Float, anchor: Float) {
        if (pointCount < 3) return
        val span = viewEnd - viewStart
        val newSpan = (span / factor).toInt().coerceIn(2, pointCount - 1)
        val anchorIdx = viewStart + span * anchor.coerceIn(0f, 1f)
        val start = (anchorIdx - newSpan * anchor.coerceIn(0f, 1f)).toInt()
        setView(start, newSpan)
    }

    fun zoomY(factor: Float) {
        yZoom = (yZoom * factor).coerceIn(0.1f, 1000f)
    }

    /** Moves the view by [points] indexes, stopping at either end. */
    fun panBy(points: Int) {
        setView(viewStart + points, viewEnd - viewStart)
    }

    private fun setView(start: Int, span: Int) {
        val s = start.coerceIn(0, (pointCount - 1 - span).coerceAtLeast(0))
        viewStart = s
        viewEnd = (s + span).coerceAtMost(pointCount - 1)
    }

    /**
     * The value range to show for the channels [channelIdxs] over the view: their finite, present
     * values, widened by 5 %, with the thresholds of the channels that fit them in Y, then [yZoom].
     */
    fun yRange(channelIdxs: List<Int>): Pair<Double, Double> {
        var lo = Double.POSITIVE_INFINITY
        var hi = Double.NEGATIVE_INFINITY
        val type = data.deviceType
        for (ci in channelIdxs) {
            val vals = channels.getOrNull(ci) ?: continue
            for (i in viewStart..viewEnd.coerceAtMost(vals.size - 1)) {
                val v = vals[i]
                if (!v.isFinite() || isChannelNA(v, type)) continue
                if (v < lo) lo = v
                if (v > hi) hi = v
            }
            val cs = channelSettings[ci]
            if (cs.thresholdsFitYScale) {
                cs.thresholdMin()?.let { lo = minOf(lo, it); hi = maxOf(hi, it) }
                cs.thresholdMax()?.let { lo = minOf(lo, it); hi = maxOf(hi, it) }
            }
        }
        if (lo > hi) return 0.0 to 1.0
        if (hi - lo < 1e-9) {
            lo -= 0.5
            hi += 0.5
        }
        val pad = (hi - lo) * 0.05
        val mid = (lo + hi) / 2
        val half = ((hi - lo) / 2 + pad) / yZoom
        return (mid - half) to (mid + half)
    }

    fun formatChartChannelValue(channelIdx: Int, v: Double): String {
        val cs = channelSettings.getOrNull(channelIdx)
        return if (cs != null && cs.origIdx >= 0) {
            formatChannelValue(v, data.deviceType, cs.origIdx)
        } else {
            String.format(Locale.ROOT, "%.${axisFractionDigits}f", v)
        }
    }

    fun chartDisplayUnit(channelIdx: Int, lang: AppLanguage): String {
        val cs = channelSettings.getOrNull(channelIdx) ?: return ""
        return if (cs.origIdx >= 0) displayChannelUnit(data.deviceType, cs.origIdx, lang) else cs.rawUnit
    }

    /** Per raw channel, the bounds of its series with thresholds on; the manager's list for the online chart. */
    fun violationThresholds(): List<HazardThreshold> =
        List(data.deviceType.channelsNumber.coerceAtLeast(1)) { raw ->
            val cs = channelSettings.firstOrNull { it.origIdx == raw }
            HazardThreshold(cs?.thresholdMin(), cs?.thresholdMax())
        }

    /** Turns on the bounds that [thresholds] (per raw channel, e.g. the logger's hazard levels) hold. */
    fun takeViolationThresholds(thresholds: List<HazardThreshold>) {
        thresholds.forEachIndexed { raw, thr ->
            val cs = channelSettings.firstOrNull { it.origIdx == raw }
            if (cs != null && (thr.min != null || thr.max != null)) {
                cs.thresholdsOn = true
                cs.threshMinText = thr.min?.toString() ?: ""
                cs.threshMaxText = thr.max?.toString() ?: ""
            }
        }
    }

    /** Takes the display settings of [other]; the view window and the channels stay. */
    fun copySplitDisplaySettingsFrom(other: ChartState) {
        showCursor = other.showCursor
        cursorSnapToPoint = other.cursorSnapToPoint
        smoothCurves = other.smoothCurves
        axisTextSizeSp = other.axisTextSizeSp
        cursorTextSizeSp = other.cursorTextSizeSp
        xGridLines = other.xGridLines
        yGridLines = other.yGridLines
        axisFractionDigits = other.axisFractionDigits
    }
}
