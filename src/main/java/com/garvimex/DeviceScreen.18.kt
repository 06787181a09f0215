package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LoggerTemplate
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Body of the configuration card: title row with the template picker, divider,
 * locked-name hint, the inner settings container, the save / reset / file buttons
 * and the save status line.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ColumnScope.ConfigCardContent(
    isDark: Boolean,
    isLocked: Boolean,
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
    templateExpanded: MutableState<Boolean>,
    period: MutableState<String>,
    periodCustom: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<Boolean>,
    tr: (String, String) -> String,
    periodOptions: List<String>,
    saveStatus: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    cfg: DeviceConfig,
    appLang: AppLanguage,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    showAlarmDatePicker: MutableState<Boolean>,
    showAlarmTimePicker: MutableState<Boolean>,
    showStopDatePicker: MutableState<Boolean>,
    showStopTimePicker: MutableState<Boolean>,
    deviceTime: State<String>,
    manager: DeviceManager,
    offlineDev: State<Device?>,
    isSavingConfig: MutableState<Boolean>,
    showClockSkewDialog: MutableState<Boolean>,
    showIntervalChangeConfirm: MutableState<Boolean>
) {
    // Заголовок + кнопка сохранения шаблона
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            loc("Конфигурация", "Configuration"),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            val tplBg = if (isDark) DS.containerDark else DS.containerLight
            val tplFg = DS.textSub(isDark)
            Button(
                onClick = { openSaveTemplateDialog(name, templateNameInput, showSaveDialog) },
                modifier = Modifier.height(30.dp),
                shape = RoundedCornerShape(6.dp),
                colors = ButtonDefaults.buttonColors(containerColor = tplBg, contentColor = tplFg),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp)
            ) {
                SaveTemplateButtonLabel()
            }
            // Because of remember, the template list is read once when this is first composed, not
            // on every recomposition. The same state is shared by the expand handler and the menu.
            val savedTemplates = remember { mutableStateOf(LoggerTemplate.listTemplates()) }
            ExposedDropdownMenuBox(
                expanded = templateExpanded.value,
                onExpandedChange = { onTemplateExpandedChange(savedTemplates, templateExpanded, it) }
            ) {
                TemplateMenuContent(
                    templateExpanded, savedTemplates, isDark, name, period, periodCustom, recType,
                    startType, blinking, tr, periodOptions, saveStatus
                )
            }
        }
    }

    AppDivider(isDark, Modifier.padding(vertical = 12.dp))

    if (isLocked) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (isDark) DS.red900bg else DS.red100, RoundedCornerShape(6.dp))
                .border(1.dp, DS.red600.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
                .padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("⛔", fontSize = 16.sp)
            Text(
                loc(
                    "Имя начинается с «#» — запись настроек с мобильных платформ заблокирована",
                    "Name starts with '#': writing settings from mobile platforms is blocked."
                ),
                color = if (isDark) Color(0xFFFCA5A5) else DS.red600,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This gap exists only together with the locked banner, so the settings container sits
        // directly under the divider otherwise.
        Spacer(Modifier.height(10.dp))
    }

    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        InnerContainerContent(
            name, isDark, hasStartDelay, startDelayMin, cfg, period, appLang, periodCustom, periodOptions,
            recType, startType, blinking, scheduled, saveStatus, alarmDate, alarmTime, stopDate, stopTime,
            showAlarmDatePicker, showAlarmTimePicker, showStopDatePicker, showStopTimePicker
        )
    }

    Spacer(Modifier.height(14.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Save stays disabled while a save is running, which prevents overlapping writes. It is
        // also disabled while the name is too long for the device's name buffer.
        PrimaryButton(
            loc("Сохранить", "Save"),
            {
                // proceedWithSave gets the clock-skew and interval-change dialog flags, so a click
                // may end in a prompt rather than an immediate write.
                proceedWithSave(
                    cfg, startType, deviceTime, showClockSkewDialog, manager, tr, hasStartDelay, name,
                    alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus, period,
                    showIntervalChangeConfirm, isSavingConfig, periodOptions, recType, blinking, scheduled,
                    periodCustom
                )
            },
            enabled = !isSavingConfig.value && DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)
        )
        SecondaryButton(
            loc("Сброс", "Reset"),
            {
                resetForm(
                    cfg, periodOptions, name, period, recType, startType, blinking, scheduled, periodCustom,
                    alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus
                )
            },
            isDark
        )
        // This button appears only when LastConfigStore holds data from an earlier device.
        if (LastConfigStore.hasData) {
            SecondaryButton(
                loc("Взять с прошлого прибора", "Use previous device"),
                {
                    applyPreviousDevice(
                        tr, periodOptions, name, period, periodCustom, recType, startType, blinking, saveStatus
                    )
                },
                isDark
            )
        }
        SecondaryButton(
            loc("Сохранить в файл", "Save to file"),
            {
                // Uses the connected device first and falls back to the offline one. With neither,
                // the click does nothing.
                val devForSave = manager.device ?: offlineDev.value
                if (devForSave != null) {
                    val sn = devForSave.serialNumber.toString()
                    // The suggested file name carries the serial number, so serial 12345 gives
                    // "config-12345.ecl". A null result means no file was picked, and nothing is
                    // saved.
                    val file = pickSaveEclFile("config-$sn.ecl")
                    if (file != null) {
                        // The outcome reaches the user only through saveStatus, via onEclSaved.
                        manager.saveEclConfigWhenReady(file) { ok, msg -> onEclSaved(saveStatus, ok, msg) }
                    }
                }
            },
            isDark
        )
    }

    // Green or red is chosen by matching localized fragments of the status text, so rewording a
    // status message in either language can flip its colour.
    if (saveStatus.value.isNotEmpty()) {
        Spacer(Modifier.height(6.dp))
        // Success messages are shown in green, everything else in red.
        val isOk = saveStatus.value.startsWith(loc("Сохранено", "Saved")) ||
            saveStatus.value.contains(loc("скопирован", "copied"), ignoreCase = true) ||
            saveStatus.value.contains(loc("шаблон", "template"), ignoreCase = true) ||
            saveStatus.value.contains(loc("прошлого прибора", "Previous device"), ignoreCase = true)
        // The tint is stronger on dark backgrounds (alpha 0.15) than on light ones (0.08), so the
        // banner stays visible on both.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    if (isOk) DS.green600.copy(alpha = if (isDark) 0.15f else 0.08f)
                    else DS.red600.copy(alpha = if (isDark) 0.15f else 0.08f),
                    RoundedCornerShape(6.dp)
                )
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                saveStatus.value,
                color = if (isOk) DS.green600 else DS.red600,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
