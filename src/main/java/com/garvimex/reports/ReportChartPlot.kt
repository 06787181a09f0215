package com.garvimex.reports

import com.garvimex.I18n
import com.garvimex.TrKey

/** Points a report chart draws at most per series; longer series are thinned by a fixed stride. */
private const val MAX_CHART_POINTS = 1000

/**
 * The drawable form of one [ReportSeries] for the PDF and HTML charts: the Y range (its values and
 * bounds), the dashed bound lines with their captions, and runs of row indexes between gaps.
 */
internal class ReportChartPlot(
    val min: Double,
    val max: Double,
    val bounds: List<Pair<Double, (ReportContent) -> String>>,
    val segments: List<List<Int>>,
    val label: (Double) -> String,
)

/** Null when the series holds no value. */
internal fun chartPlot(s: ReportSeries): ReportChartPlot? {
    val present = s.values.filter { !it.isNaN() }
    if (present.isEmpty()) return null
    val bounds = listOfNotNull(
        s.threshold?.min?.let { v -> v to { c: ReportContent -> I18n.string(c.lang, TrKey.CHART_PDF_THRESH_LO_FMT, s.format(v)) } },
        s.threshold?.max?.let { v -> v to { c: ReportContent -> I18n.string(c.lang, TrKey.CHART_PDF_THRESH_HI_FMT, s.format(v)) } },
    )
    var lo = (present + bounds.map { it.first }).min()
    var hi = (present + bounds.map { it.first }).max()
    if (hi - lo < 1e-9) { lo -= 1.0; hi += 1.0 }
    val stride = (s.values.size + MAX_CHART_POINTS - 1) / MAX_CHART_POINTS
    val segments = mutableListOf<MutableList<Int>>()
    var current: MutableList<Int>? = null
    for (i in s.values.indices step stride.coerceAtLeast(1)) {
        if (s.values[i].isNaN()) {
            current = null
        } else {
            if (current == null) current = mutableListOf<Int>().also { segments += it }
            current += i
        }
    }
    return ReportChartPlot(lo, hi, bounds, segments, s.format)
}
