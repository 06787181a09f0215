package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceConfig
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Confirmation card shown after the recording interval was changed:
// writing the configuration erases all sessions on the device.
@Composable
private fun ConfigCardContent(
    isDark: Boolean,
    saveScope: kotlinx.coroutines.CoroutineScope,
    manager: DeviceManager,
    tr: (String, String) -> String,
    cfg: DeviceConfig?,

    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<Int>,
    startType: MutableState<Int>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    periodOptions: List<String>
) {
    // Background and border share the same 12.dp shape so the outline follows the rounded fill.
    // Padding comes after them, so content sits inside the border.
    Column(
        modifier = Modifier
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(loc("Изменён интервал записи", "Recording interval changed"), color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
        Text(
            loc(
                "Вы изменили интервал записи данных. При записи конфигурации на устройстве все сессии будут удалены. Продолжить?",
                "You changed recording interval. When writing configuration to device, all sessions will be erased. Continue?"
            ),
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        // Equal weights split the width evenly between the buttons. Top alignment keeps them level
        // if one label wraps.
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Cancel only hides the card. Nothing is written or cleared, and the edited form
            // values, including the changed interval, are kept.
            SecondaryButton(loc("Отмена", "Cancel"), onClick = { showIntervalChangeConfirm.value = false }, isDark = isDark, modifier = Modifier.weight(1f))
            // The card is hidden before the save starts, so it cannot be confirmed twice. While
            // isSavingConfig is true the button is disabled, which blocks a second overlapping
            // write. All form states are passed as MutableState, so the save reads their values at
            // the moment it runs.
            PrimaryButton(
                text = loc("Записать", "Write"),
                onClick = {
                    showIntervalChangeConfirm.value = false
                    runClearSessionsThenWriteConfig(
                        saveScope, isSavingConfig, manager, tr, saveStatus, cfg,
                        hasStartDelay, periodOptions,
                        name, period, recType, startType, blinking, scheduled,
                        alarmDate, alarmTime, stopDate, stopTime, startDelayMin,
                        periodCustom
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = !isSavingConfig.value
            )
        }
    }
}
