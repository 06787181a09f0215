package com.garvimex.reports

/** Violation bounds of one channel, in its base unit; null = no bound on that side. */
data class HazardThreshold(val min: Double? = null, val max: Double? = null)

/** True when [v] lies below [HazardThreshold.min] or above [HazardThreshold.max]; never for NaN. */
fun violatesHazard(thr: HazardThreshold?, v: Double): Boolean {
    if (thr == null || v.isNaN()) return false
    return (thr.min != null && v < thr.min) || (thr.max != null && v > thr.max)
}

/** Chart thresholds before any are taken from a device: none. */
val DEFAULT_CHART_VIOLATION_THRESHOLDS: List<HazardThreshold> = emptyList()
