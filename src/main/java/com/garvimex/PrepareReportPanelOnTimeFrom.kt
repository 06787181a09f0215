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
