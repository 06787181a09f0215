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
