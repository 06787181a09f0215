package com.garvimex

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId

@Composable
fun ConfigCard(
    offlineDevState: State<Device>,
    deviceTimeState: State<Instant>,
    deviceName: String,
    periodOptions: List<Int>,
    tr: (String, String) -> String,
) {

    // The initial value is taken only on first composition, so later changes to deviceName do not
    // reset the field. A blank name falls back to "BLE Device".
    var name by remember { mutableStateOf(deviceName.ifBlank { "BLE Device" }) }
    var period by remember { mutableStateOf("") }
    var periodCustom by remember { mutableStateOf(false) }
    var recType by remember { mutableStateOf(DeviceConfig.RecordType.TEMP) }
    var startType by remember { mutableStateOf(DeviceConfig.StartType.IMMEDIATE) }
    var blinking by remember { mutableStateOf(true) }
    var scheduled by remember { mutableStateOf(false) }
    var alarmDate by remember { mutableStateOf("") }
    var alarmTime by remember { mutableStateOf("") }
    var stopDate by remember { mutableStateOf("") }
    var stopTime by remember { mutableStateOf("") }
    var showAlarmDatePicker by remember { mutableStateOf(false) }
    var showStopDatePicker by remember { mutableStateOf(false) }
    var showAlarmTimePicker by remember { mutableStateOf(false) }
    var showStopTimePicker by remember { mutableStateOf(false) }

    val zoneCfg = ZoneId.systemDefault()

    // Each picker callback stores its value and closes its own dialog.
    fun onAlarmDateSelected(selected: LocalDate) {
        // The picked day becomes local midnight in the system zone before formatting.
        val selectedInstant = selected.atStartOfDay(zoneCfg).toInstant()
        alarmDate = fmtInputDate(selectedInstant)
        showAlarmDatePicker = false
    }
    fun onStopDateSelected(selected: LocalDate) {
        val selectedInstant = selected.atStartOfDay(zoneCfg).toInstant()
        stopDate = fmtInputDate(selectedInstant)
        showStopDatePicker = false
    }
    fun onAlarmTimeSelected(t: LocalTime) {
        alarmTime = fmtInputTimeFromLocalTime(t)
        showAlarmTimePicker = false
    }
    fun onStopTimeSelected(t: LocalTime) {
        stopTime = fmtInputTimeFromLocalTime(t)
        showStopTimePicker = false
    }

    val offlineDev by offlineDevState

    val deviceTime by deviceTimeState

    var startDelayMin by remember { mutableStateOf("0") }
    var saveStatus by remember { mutableStateOf<String?>(null) }
    var templateExpanded by remember { mutableStateOf(false) }
    var isSavingConfig by remember { mutableStateOf(false) }
    var showSaveDialog by remember { mutableStateOf(false) }
    var templateNameInput by remember { mutableStateOf("") }
    var showIntervalChangeConfirm by remember { mutableStateOf(false) }
    var showClockSkewDialog by remember { mutableStateOf(false) }

    fun applyTemplate(t: LoggerTemplate) {
        var nameTrimmedFromTemplate = false
        // A blank template name leaves the current name untouched and never sets the
        // shortened-name status.
        if (t.name.isNotBlank()) {
            val clamped = DeviceConfig.clampToDeviceNameLimit(t.name)
            name = clamped
            // This is true only when clamping actually cut the name, which selects the longer
            // status message below.
            nameTrimmedFromTemplate = (clamped != t.name)
        }
        period = t.period.toString()
        // Only the low 16 bits of the template period are checked against the preset options,
        // while the period field keeps the full value. For example, 0x10005 is checked as 5, so it
        // counts as a preset if 5 is listed.
        periodCustom = !periodOptions.contains(t.period and 0xFFFF)
        // An unknown type name in the template keeps the current selection.
        recType = runCatching { DeviceConfig.RecordType.valueOf(t.recordType) }.getOrDefault(recType)
        startType = runCatching { DeviceConfig.StartType.valueOf(t.startType) }.getOrDefault(startType)
        blinking = t.isBlinking
        saveStatus = if (nameTrimmedFromTemplate) {
            tr(
                "Шаблон применён; имя сокращено — превышен лимит символов",
                "Template applied; name shortened — character limit exceeded"
            )
        } else {
            tr("Шаблон применён", "Template applied")
        }
    }
}
