package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.theme.DS
import com.garvimex.theme.LabeledField

// Content of the config card's inner container: the device name, the logging interval, record type
// and start type pickers, the display and daily-cycle flags, the start delay and the start and stop
// date-time rows.
@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun ColumnScope.configCardLambda82_2(
    nameState: MutableState<String>, isDark: Boolean, hasStartDelay: Boolean, startDelayMinState: MutableState<String>, cfg: DeviceConfig, periodState: MutableState<String>, appLang: AppLanguage, periodCustomState: MutableState<String>, periodOptions: List<String>, recTypeState: MutableState<String>, startTypeState: MutableState<DeviceConfig.StartType>, blinkingState: MutableState<Boolean>, scheduledState: MutableState<Boolean>, saveStatusState: MutableState<String>, alarmDateState: MutableState<String>, alarmTimeState: MutableState<String>, stopDateState: MutableState<String>, stopTimeState: MutableState<String>, showAlarmDatePicker: MutableState<Boolean>, showAlarmTimePicker: MutableState<Boolean>, showStopDatePicker: MutableState<Boolean>, showStopTimePicker: MutableState<Boolean>
): Unit = run {
    // The name is limited to 19 characters, and every edit passes through
    // DeviceConfig.sanitizeName before it reaches nameState.
    LabeledField(loc("Имя устройства", "Device name"), configCardLambda5(nameState), onValueChange = { nameState.value = it }, isDark = isDark, maxLength = 19, inputFilter = DeviceConfig.Companion::sanitizeName)
    Spacer(modifier = Modifier.height(12.dp))
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
        // Each dropdown keeps its own remembered expanded flag, so opening one menu never opens
        // another.
        val periodExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        // If the period text is not a valid integer (empty or partly typed), the picker falls back
        // to the low 16 bits of cfg.period. For example, a period of 0x0001003C shows as 60.
        val periodVal: Int = configCardLambda8(periodState).toIntOrNull() ?: (cfg.period and 65535)
        // Both columns use weight 1f, so the interval and record-type pickers split the row width
        // equally.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = loc("Интервал записи данных", "Data recording interval"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            // The picker body receives periodVal, which already has the fallback applied, along
            // with periodCustomState and periodOptions.
            ExposedDropdownMenuBox(expanded = periodExpanded.value, onExpandedChange = { periodExpanded.value = it }) {
                configCardLambda82_2_2_3_1(periodVal, appLang, isDark, periodCustomState, periodState, periodExpanded, cfg, periodOptions)
            }
        }
        val recExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        Column(modifier = Modifier.weight(1f)) {
            Text(text = loc("Тип записи", "Record type"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            ExposedDropdownMenuBox(expanded = recExpanded.value, onExpandedChange = { recExpanded.value = it }) {
                configCardLambda82_2_2_7_1(isDark, recTypeState, recExpanded)
            }
        }
    }
    Spacer(modifier = Modifier.height(12.dp))
    run {
        val stExpanded: MutableState<Boolean> = remember { mutableStateOf(false) }
        Column(modifier = Modifier) {
            Text(text = loc("Тип старта", "Start type"), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), modifier = Modifier.padding(bottom = 4.dp))
            ExposedDropdownMenuBox(expanded = stExpanded.value, onExpandedChange = { stExpanded.value = it }) {
                configCardLambda82_2_6_1(isDark, startTypeState, stExpanded)
            }
        }
    }
    Spacer(modifier = Modifier.height(8.dp))
    run {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(20.dp), verticalAlignment = Alignment.Top) {
            DsCheckRow(checked = configCardLambda17(blinkingState), label = loc("Индикация 10 сек", "10 s indication"), onCheckedChange = { blinkingState.value = it }, isDark = isDark, tooltip = loc("Каждые 10 с включает дисплей — можно следить за состоянием прибора без нажатия кнопки. Удобно, если регистратор включён и установлен без постоянного доступа (например, в лаборатории за стеклом).\nДанная функция ускоряет разряд батареи.", "Turns the display on every 10 s so you can monitor the device without pressing the button. Useful when the logger is on and left where you cannot reach it constantly (e.g. in a lab behind glass).\nThis function increases battery drain."))
            // The daily-cycle box shows only for a TIME start. When it is hidden, scheduledState
            // keeps its last value and is not reset.
            if (configCardLambda14(startTypeState) == DeviceConfig.StartType.TIME) {
                DsCheckRow(checked = configCardLambda20(scheduledState), label = loc("Суточный цикл", "Daily cycle"), onCheckedChange = { scheduledState.value = it }, isDark = isDark, tooltip = loc("При включённом суточном цикле запись ведётся отдельно в каждый календарный день внутри временного окна, заданного временем «Старт» и «Стоп» (а не одной непрерывной записью от даты/времени старта до даты/времени остановки).\nДиапазон дат — с даты старта по дату остановки (включительно); ежедневное окно — по времени суток из этих полей (например, с 8:30 до 9:30).\nПример: старт 08.05.2026 8:30, стоп 12.05.2026 9:30 — 9–12 мая каждый день запись с 8:30 до 9:30; в первый день (8 мая) запись может начаться с 8:30.", "When daily cycle is enabled, the logger records separately on each calendar day within the time window set by the Start and Stop times (not one continuous recording from the start datetime to the end datetime).\nThe date range runs from the start date through the stop date (inclusive); the daily window uses the time-of-day from those fields (e.g. 8:30 to 9:30).\nExample: start 08 May 2026 8:30, stop 12 May 2026 9:30 — on 9–12 May recording runs 8:30–9:30 each day; on the first day (8 May) recording may begin at 8:30."))
            }
        }
    }
    // The delay field appears only when the device reports a start delay and the start type is
    // BUTTON. Hiding the field leaves startDelayMinState unchanged.
    if (hasStartDelay && configCardLambda14(startTypeState) == DeviceConfig.StartType.BUTTON) {
        Spacer(modifier = Modifier.height(10.dp))
        // Only an edit to the delay clears saveStatusState. A save status message stays in place
        // when any other field on this card is edited.
        LabeledField(loc("Задержка старта, мин", "Start delay, min"), configCardLambda50(startDelayMinState), onValueChange = { startDelayMinState.value = it; saveStatusState.value = "" }, isDark = isDark, placeholder = "0")
    }
    // The start and stop rows show only for a TIME start. Typed dates and times go straight into
    // their states. The calendar and clock buttons only set the picker flags; no picker is drawn
    // in this block.
    if (configCardLambda14(startTypeState) == DeviceConfig.StartType.TIME) {
        Spacer(modifier = Modifier.height(10.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
            val alarmDate = configCardLambda23(alarmDateState)
            val alarmTime = configCardLambda26(alarmTimeState)
            DateTimeInputRow(label = loc("Старт", "Start"), dateVal = alarmDate, timeVal = alarmTime, onDateChange = { alarmDateState.value = it }, onTimeChange = { alarmTimeState.value = it }, onCalendarClick = { showAlarmDatePicker.value = true }, onTimeClick = { showAlarmTimePicker.value = true }, isDark = isDark, modifier = Modifier.weight(1f))
            val stopDate = configCardLambda29(stopDateState)
            val stopTime = configCardLambda32(stopTimeState)
            DateTimeInputRow(label = loc("Стоп", "Stop"), dateVal = stopDate, timeVal = stopTime, onDateChange = { stopDateState.value = it }, onTimeChange = { stopTimeState.value = it }, onCalendarClick = { showStopDatePicker.value = true }, onTimeClick = { showStopTimePicker.value = true }, isDark = isDark, modifier = Modifier.weight(1f))
        }
    }
}
