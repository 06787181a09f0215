package com.garvimex

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS

@Composable
private fun ExposedDropdownMenuBoxScope.startTypeMenuBox(
    isDark: Boolean,
    startType: MutableState<DeviceConfig.StartType>,
    stExpanded: MutableState<Boolean>,
) {
    OutlinedTextField(
        value = startType.value.localizedTitle(),
        onValueChange = {},
        readOnly = true,
        label = null,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(stExpanded.value) },
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark),
        modifier = Modifier
            .fillMaxWidth()
            .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
    )
    ExposedDropdownMenu(expanded = stExpanded.value, onDismissRequest = { stExpanded.value = false }) {
        // UNKNOWN is never offered as a choice. A device config can still load it into the field.
        DeviceConfig.StartType.entries.filter { it != DeviceConfig.StartType.UNKNOWN }.forEach { st ->
            DropdownMenuItem(
                text = {
                    Text(st.localizedTitle(), style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
                },
                onClick = {
                    startType.value = st
                    stExpanded.value = false
                },
            )
        }
    }
}

// Keeps only digits, at most two of them, and clears the save status.
private fun onStartDelayChange(
    input: String,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    // For example, "4x56" becomes "45", so the delay is at most 99.
    startDelayMin.value = input.filter { c -> c.isDigit() }.take(2)
    saveStatus.value = ""
}

private fun applyConfigToForm(
    cfg: DeviceConfig,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    periodCustom: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
) {
    name.value = DeviceConfig.clampToDeviceNameLimit(cfg.name)
    // The period is masked to its low 16 bits, so it always shows as 0..65535. A sign-extended
    // value such as -1 displays as 65535.
    period.value = (cfg.period and 0xFFFF).toString()
    recType.value = cfg.recordType
    startType.value = cfg.startType
    blinking.value = cfg.isBlinking
    scheduled.value = cfg.isScheduled
    // The period is flagged as custom when the masked value is not one of the preset options. This
    // makes the form show the free-entry field instead.
    periodCustom.value = (cfg.period and 0xFFFF) !in periodOptions
    alarmDate.value = fmtInputDate(cfg.timeAlarm)
    alarmTime.value = fmtInputTime(cfg.timeAlarm)
    stopDate.value = fmtInputDate(cfg.timeRecStop)
    stopTime.value = fmtInputTime(cfg.timeRecStop)
    startDelayMin.value = cfg.startDelayMinutes.toString()
    saveStatus.value = ""
}

/**
 * Only name, period, record type, start type and blinking are copied. Schedule, alarm and stop
 * times, and start delay keep their current values.
 */
private fun applyLastConfig(
    tr: (ru: String, en: String) -> String,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
) {
    LastConfigStore.apply { entry ->
        name.value = entry.name
        period.value = entry.period.toString()
        // The custom flag is computed on the masked period, the same way as when loading a device
        // config.
        periodCustom.value = (entry.period and 0xFFFF) !in periodOptions
        recType.value = entry.recordType
        startType.value = entry.startType
        blinking.value = entry.isBlinking
    }
    // The status is set after the call returns, whether or not the block ran.
    saveStatus.value = tr("Настройки с прошлого прибора подставлены в форму", "Previous device settings were applied to the form")
}
