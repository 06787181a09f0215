package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.time.Instant

/** The record at which a side would latch: its time, value and raw channel. */
data class HazardLatchEvent(val time: Instant, val value: Double, val channelIndex: Int)

/** Where the last session's data cross the device thresholds; a side is null when it never latches. */
data class HazardLatchAnalysis(
    val deviceType: DeviceType,
    val session: SessionInfo,
    val lower: HazardLatchEvent?,
    val upper: HazardLatchEvent?,
)

/**
 * Finds in the last loaded session the records that set the device's hazard latches: a side latches
 * once a value stays beyond its threshold for max(1, hazardTime) consecutive records, the same rule
 * as the logger.
 */
object HazardLatchAnalyzer {
    @Suppress("UNUSED_PARAMETER")
    fun analyzeLastSession(
        config: DeviceConfig,
        type: DeviceType,
        data: DeviceData?,
        device: Device,
    ): HazardLatchAnalysis? {
        val session = data?.sessions?.lastOrNull { data.hasMeasurements(it) } ?: return null
        val channels = data.data[session] ?: return null
        val thresholds = DeviceHazardCodec.toUiHazardThresholds(config, type)
        val count = channels.minOf { it.size }
        val step = if (count > 1) {
            (session.endDateTime.epochSecond - session.startDateTime.epochSecond) / (count - 1)
        } else {
            0L
        }

        fun firstLatch(ticks: Int, beyond: (HazardThreshold, Double) -> Boolean): HazardLatchEvent? {
            val need = ticks.coerceAtLeast(1)
            var run = 0
            for (i in 0 until count) {
                val hit = thresholds.indices.firstOrNull { c ->
                    val v = channels.getOrNull(c)?.getOrNull(i) ?: Double.NaN
                    !v.isNaN() && !isChannelNA(v, type) && beyond(thresholds[c], v)
                }
                run = if (hit != null) run + 1 else 0
                if (hit != null && run >= need) {
                    val first = i - need + 1
                    return HazardLatchEvent(
                        session.startDateTime.plusSeconds(first * step),
                        channels[hit][first],
                        hit,
                    )
                }
            }
            return null
        }

        return HazardLatchAnalysis(
            deviceType = type,
            session = session,
            lower = firstLatch(config.hazardTimeLo) { t, v -> t.min != null && v < t.min },
            upper = firstLatch(config.hazardTimeHi) { t, v -> t.max != null && v > t.max },
        )
    }

    private fun describe(a: HazardLatchAnalysis, e: HazardLatchEvent, lang: AppLanguage): String =
        "${dateTimeString(e.time)}, ${formatChannelValue(e.value, a.deviceType, e.channelIndex)} " +
            displayChannelUnit(a.deviceType, e.channelIndex, lang)

    /** One or two lines for the latch alert dialog. */
    fun formatDialogBrief(a: HazardLatchAnalysis, lang: AppLanguage): String {
        val en = lang == AppLanguage.EN
        val lines = buildList {
            a.lower?.let { add((if (en) "Lower threshold crossed: " else "Нарушение нижнего порога: ") + describe(a, it, lang)) }
            a.upper?.let { add((if (en) "Upper threshold crossed: " else "Нарушение верхнего порога: ") + describe(a, it, lang)) }
        }
        if (lines.isNotEmpty()) return lines.joinToString("\n")
        return if (en) {
            "The loaded data of the last session show no threshold violation."
        } else {
            "В загруженных данных последней сессии нарушение порогов не найдено."
        }
    }

    /** The brief plus the session it refers to, for the hazard card. */
    fun formatSummary(a: HazardLatchAnalysis, lang: AppLanguage): String {
        val en = lang == AppLanguage.EN
        val head = (if (en) "Session from " else "Сессия с ") + dateTimeString(a.session.startDateTime) +
            (if (en) " to " else " по ") + dateTimeString(a.session.endDateTime)
        return head + "\n" + formatDialogBrief(a, lang)
    }
}
