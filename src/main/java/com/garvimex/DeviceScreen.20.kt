package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager
import com.garvimex.reports.HazardLatchAnalysis
import com.garvimex.reports.HazardLatchAnalyzer
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Body of the hazard card: the violation thresholds header, the device latch switch,
 * the latched-violation block, the threshold editor with its write button and the save status.
 */
@Composable
private fun ColumnScope.HazardCardContent(
    isDark: Boolean,
    cfg: DeviceConfig,
    modeEnabled: Boolean,
    device: Device,
    lowerEnabled: MutableState<Boolean>,
    devType: DeviceType,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    isRht: Boolean,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    latchAnalysis: HazardLatchAnalysis?,
    latchOkMsg: String,
    latchFailMsg: String,
    appLang: AppLanguage,
    latchClearStatus: MutableState<String>,
    showWriteThresholdsConfirm: MutableState<Boolean>,
) {
    Row(modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.SpaceBetween,
         verticalAlignment = Alignment.CenterVertically,
    ) {
        Text( text = loc("Пороги нарушений", "Violation thresholds"),
             color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
             style = MaterialTheme.typography.titleMedium,
        )
        // Either latched flag from the device config raises the badge. The block further down
        // checks the same condition, so the badge and the latch details appear together.
        val hasViolation = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
        if (hasViolation) {
            Box(modifier = Modifier.background(DS.red600, RoundedCornerShape(4.dp)).padding(horizontal = 8.dp, vertical = 2.dp),
                 contentAlignment = Alignment.TopStart,
            ) {
                Text(text = loc("НАРУШЕНИЕ", "VIOLATION"),
                     color = androidx.compose.ui.graphics.Color.White, fontSize = 10.sp, fontWeight = FontWeight.Bold,
                )
            }
        }
    }
    AppDivider(isDark, modifier = Modifier.padding(vertical = 12.dp))
    Row(modifier = Modifier.fillMaxWidth(),
         horizontalArrangement = Arrangement.SpaceBetween,
         verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the width left over, which keeps the switch at the row's
        // end.
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text( text = loc("Фиксация нарушений в приборе", "Device-side violation latch"),
                 color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold,
                 style = MaterialTheme.typography.bodyMedium,
            )
        }
        // The switch shows modeEnabled as passed in and holds no state of its own. A toggle only
        // shows once the caller supplies a new modeEnabled. Until then the switch snaps back.
        Switch(
            checked = modeEnabled,
            onCheckedChange = { checked ->
                HazardCardOnCheckedChange(saveStatus, lowerEnabled, upperEnabled, upperMainText, devType, isRht, upperRhText, tHiText, cfg,
                    writingThresholdsMessage, manager, device, sessionsClearedMessage, savedMessage, writeFailedMessage, checked)
            },
            colors = SwitchDefaults.colors(
                checkedThumbColor = androidx.compose.ui.graphics.Color.White,
                checkedTrackColor = DS.blue600,
                uncheckedThumbColor = DS.checkboxUnchecked(isDark),
                uncheckedTrackColor = androidx.compose.ui.graphics.Color.Transparent,
                uncheckedBorderColor = DS.checkboxUnchecked(isDark),
            ),
        )
    }
    // This block depends on the device flags, not on modeEnabled. Latched violations stay visible
    // and clearable with the latch switch off.
    val hasDeviceTrigger = cfg.hazardTriggeredLo || cfg.hazardTriggeredHi
    if (hasDeviceTrigger) {
        Spacer(modifier = Modifier.height(12.dp))
        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            if (cfg.hazardTriggeredLo) HazardViolationRow(loc("Зафиксировано нарушение нижнего порога", "Lower threshold violation detected"), isDark)
            if (cfg.hazardTriggeredHi) HazardViolationRow(loc("Зафиксировано нарушение верхнего порога", "Upper threshold violation detected"), isDark)
            // The summary line appears only when an analysis is present. The violation rows and
            // the clear button do not need one.
            latchAnalysis?.let { analysis ->
                val summary = HazardLatchAnalyzer.formatSummary(analysis, appLang)
                Text(text = summary, color = if (isDark) androidx.compose.ui.graphics.Color(0xFFFCA5A5) else DS.red600, style = MaterialTheme.typography.bodySmall)
            }
            SecondaryButton(
                text = loc("Сбросить нарушение в приборе", "Clear violation on device"),
                onClick = {
                    HazardCardClearLatch(manager, latchClearStatus, latchOkMsg, latchFailMsg)
                },
                isDark = isDark,
            )
            // An empty status string means no status line is drawn.
            val latchStatusValue = readLatchClearStatus(latchClearStatus)
            if (latchStatusValue.isNotEmpty()) Text(text = latchStatusValue, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
        }
        Spacer(modifier = Modifier.height(12.dp))
    }
    // The threshold editor and its write button exist only while the latch mode is on.
    if (modeEnabled) {
        Spacer(modifier = Modifier.height(12.dp))
        InnerContainer(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
            HazardCardSessionContent(saveStatus, upperEnabled, upperMainText, devType, isRht, upperRhText, tHiText, lowerEnabled, cfg, writingThresholdsMessage, manager, device,
                sessionsClearedMessage, savedMessage, writeFailedMessage, isDark, modeEnabled, lowerMainText, lowerRhText, tLoText)
        }
        Spacer(modifier = Modifier.height(12.dp))
        // The action receives showWriteThresholdsConfirm. The confirm dialog below opens whenever
        // that flag is true.
        PrimaryButton(
            text = loc("Записать пороги", "Write thresholds"),
            onClick = {
                HazardCardWriteThresholdsAction(device, showWriteThresholdsConfirm, cfg, devType, isRht, lowerEnabled, lowerMainText, tLoText, lowerRhText, upperEnabled,
                    upperMainText, tHiText, upperRhText, writingThresholdsMessage, manager, saveStatus, sessionsClearedMessage, savedMessage, writeFailedMessage)
            },
        )
    }
    // The dialog sits outside the modeEnabled block. It still shows if the flag is set after the
    // mode turns off.
    if (readShowWriteConfirm(showWriteThresholdsConfirm)) {
        // Dismissing only clears the flag. Confirming clears it first, so the dialog closes before
        // the write and session clear begin.
        WriteHazardThresholdsConfirmDialog(isDark, onDismiss = { setShowWriteConfirm(showWriteThresholdsConfirm, false) },
            onConfirm = { setShowWriteConfirm(showWriteThresholdsConfirm, false); writeHazardConfigWithSessionClear(cfg, devType, isRht, lowerEnabled, lowerMainText, tLoText, lowerRhText, upperEnabled,
                upperMainText, tHiText, upperRhText, writingThresholdsMessage, manager, saveStatus, device, sessionsClearedMessage, savedMessage, writeFailedMessage) })
    }
    // Every non-empty save status uses the green style, including the in-progress and failure
    // messages. The background alpha is 0.15 on dark and 0.08 on light.
    if (readSaveStatus(saveStatus).isNotEmpty()) {
        Spacer(modifier = Modifier.height(6.dp))
        val statusColor = DS.green600
        Row(modifier = Modifier.fillMaxWidth().background(statusColor.copy(alpha = if (isDark) 0.15f else 0.08f), RoundedCornerShape(6.dp)).padding(8.dp),
             verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start,
        ) { Text(text = readSaveStatus(saveStatus), color = statusColor, style = MaterialTheme.typography.bodySmall) }
    }
}
