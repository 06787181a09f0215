package com.garvimex

import com.garvimex.common.fullDateTimeString
import com.garvimex.common.parseDateTimeFlexible
import java.time.Instant

/**
 * Reordering these entries changes their ordinal values and the order of entries.
 */
internal enum class OnlineExportIntervalPreset {
    WHOLE_BUFFER,
    LAST_1H,
    LAST_3H,
    LAST_6H,
    CUSTOM,
}

/**
 * The "from" and "to" texts of a LAST_xH preset: the hours before the newest sample at [lastMs],
 * "from" rounded down and "to" up to the whole second, so that both ends stay inside; null for
 * WHOLE_BUFFER and CUSTOM.
 */
internal fun OnlineExportIntervalPreset.window(lastMs: Long): Pair<String, String>? {
    val hours = when (this) {
        OnlineExportIntervalPreset.LAST_1H -> 1L
        OnlineExportIntervalPreset.LAST_3H -> 3L
        OnlineExportIntervalPreset.LAST_6H -> 6L
        else -> return null
    }
    val from = Instant.ofEpochSecond(Math.floorDiv(lastMs - hours * 3_600_000L, 1000L))
    val to = Instant.ofEpochSecond(Math.floorDiv(lastMs + 999, 1000L))
    return fullDateTimeString(from) to fullDateTimeString(to)
}

/**
 * The samples the report of [preset] holds: all of them for WHOLE_BUFFER, else those between the
 * typed [timeFrom] and [timeTo] (a blank or unreadable side is open), as the report's own time
 * filter reads them.
 */
internal fun cutOnlinePoints(
    points: List<LivePoint>,
    preset: OnlineExportIntervalPreset,
    timeFrom: String,
    timeTo: String,
): List<LivePoint> {
    if (preset == OnlineExportIntervalPreset.WHOLE_BUFFER) return points
    val from = parseDateTimeFlexible(timeFrom)?.toEpochMilli() ?: Long.MIN_VALUE
    val to = parseDateTimeFlexible(timeTo)?.toEpochMilli() ?: Long.MAX_VALUE
    return points.filter { it.time in from..to }
}
