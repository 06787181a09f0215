package com.garvimex

import androidx.compose.ui.graphics.Color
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
