package com.garvimex

import androidx.compose.runtime.MutableState

/**
 * Named (String) -> Unit wrapper; all handling, including presetModeOverride, happens in
 * prepareReportPanelOnTimeFromCustom.
 */
internal class PrepareReportPanelOnTimeFrom(
    private val onTimeFrom: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(v: String) {
        prepareReportPanelOnTimeFromCustom(
            onTimeFrom = onTimeFrom,
            presetModeOverride = presetModeOverride,
            v = v
        )
    }
}

/** Preset mode shown once a time is typed by hand. */
internal const val REPORT_TIME_PRESET_CUSTOM = "custom"

/** A typed start time switches the time preset to [REPORT_TIME_PRESET_CUSTOM], then is passed on. */
internal fun prepareReportPanelOnTimeFromCustom(
    onTimeFrom: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    v: String
) {
    presetModeOverride.value = REPORT_TIME_PRESET_CUSTOM
    onTimeFrom(v)
}
