package com.garvimex

import androidx.compose.runtime.MutableState

/**
 * Named (String) -> Unit wrapper; all handling, including presetModeOverride, happens in
 * prepareReportPanelOnTimeToCustom.
 */
internal class PrepareReportPanelOnTimeTo(
    private val onTimeTo: (String) -> Unit,
    private val presetModeOverride: MutableState<String?>
) : (String) -> Unit {

    override fun invoke(v: String) {
        prepareReportPanelOnTimeToCustom(
            onTimeTo = onTimeTo,
            presetModeOverride = presetModeOverride,
            v = v
        )
    }
}

/** A typed end time switches the time preset to [REPORT_TIME_PRESET_CUSTOM], then is passed on. */
internal fun prepareReportPanelOnTimeToCustom(
    onTimeTo: (String) -> Unit,
    presetModeOverride: MutableState<String?>,
    v: String
) {
    presetModeOverride.value = REPORT_TIME_PRESET_CUSTOM
    onTimeTo(v)
}
