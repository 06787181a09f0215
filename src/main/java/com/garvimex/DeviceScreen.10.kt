package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LoggerTemplate
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun timeSyncCardDeviceTime(deviceTime: State<Instant?>) = deviceTime.value

private fun timeSyncCardSysTime(sysTime: MutableState<String>) = sysTime.value

private fun timeSyncCardEditTimeChanged(sysTime: MutableState<String>, value: String) {
    sysTime.value = value
}

// Content of the time card: title, time rows, refresh and sync-with-PC buttons.
@Composable
private fun ColumnScope.TimeSyncCardBody(
    isDark: Boolean,
    sysTime: MutableState<String>,
    deviceTime: State<Instant?>,
    manager: DeviceManager,
) {
    SectionTitle(loc("Время", "Time"), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        TimeSyncCardTimeRows(isDark, sysTime, deviceTime)
    }
    Spacer(Modifier.height(12.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryButton(
            loc("Обновить", "Refresh"),
            remember(manager) { { manager.getDeviceTime(true) } },
            isDark,
        )
        PrimaryButton(
            loc("Синхронизировать с ПК", "Sync with PC"),
            remember(manager) { { manager.setDeviceTime() } },
        )
    }
}

private fun configCardTr(appLang: AppLanguage, ru: String, en: String): String {
    // Every language other than RU gets the English text.
    return if (appLang == AppLanguage.RU) ru else en
}

private fun configCardOnTemplateNameChange(templateNameInput: MutableState<String>, it: String) {
    templateNameInput.value = it
}

// Saves the current settings as a template under a file-system-safe name.
private fun configCardSaveTemplate(
    cfg: DeviceConfig,
    tr: (String, String) -> String,
    templateNameInput: MutableState<String>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    saveStatus: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    // The name becomes a file name: trimmed, each of \ / : * ? " < > | replaced by "_", then cut
    // to 64 characters. So " a/b:c " becomes "a_b_c". A blank input falls back to a timestamped
    // name, so the file name is never empty.
    val safeName = templateNameInput.value.trim()
        .replace(Regex("[\\\\/:*?\"<>|]"), "_")
        .take(64)
        .ifEmpty { "template_${System.currentTimeMillis()}" }
    // Non-numeric period text falls back to the device's current period. toUShort wraps
    // out-of-range values, so "70000" is stored as 4464 and "-1" as 65535. Hazard levels and times
    // come from cfg, not from the edited fields.
    val tpl = LoggerTemplate(
        name.value,
        (period.value.toIntOrNull()?.toUShort() ?: cfg.period).toInt(),
        recType.value.name,
        startType.value.name,
        blinking.value,
        cfg.hazardLvlLo,
        cfg.hazardLvlHi,
        cfg.hazardTimeLo,
        cfg.hazardTimeHi,
    )
    // The file is named by safeName, while the template keeps the unsanitised device name.
    LoggerTemplate.save(tpl, safeName)
    AuditLogger.log(AuditAction.TEMPLATE_SAVE, tr("Шаблон", "Template") + ": " + safeName)
    saveStatus.value = tr("Шаблон «", "Template \"") + safeName + tr("» сохранён", "\" saved")
    showSaveDialog.value = false
    templateNameInput.value = ""
}

private fun configCardSyncClockAndSave(
    manager: DeviceManager,
    saveScope: CoroutineScope,
    showClockSkewDialog: MutableState<Boolean>,
    tr: (String, String) -> String,
    saveStatus: MutableState<String>,
) {
    // The dialog closes first, and the device clock is set before the interrupted save resumes in
    // saveScope.
    showClockSkewDialog.value = false
    manager.setDeviceTime()
    saveScope.launch {
        continueConfigSave(manager, tr, saveStatus)
    }
}

private fun configCardOpenSaveDialog(
    name: MutableState<String>,
    templateNameInput: MutableState<String>,
    showSaveDialog: MutableState<Boolean>,
) {
    // A whitespace-only device name starts the input empty rather than with spaces.
    templateNameInput.value = name.value.ifBlank { "" }
    showSaveDialog.value = true
}

private fun configCardOnTemplateExpandedChange(
    savedTemplates: MutableState<List<String>>,
    templateExpanded: MutableState<Boolean>,
    it: Boolean,
) {
    // The template list is re-read on every toggle, so newly saved templates show up without a
    // restart.
    savedTemplates.value = LoggerTemplate.listTemplates()
    templateExpanded.value = it
}

@Composable
private fun ConfigCardTemplateItemText(isDark: Boolean, displayName: String) {
    Text(
        displayName,
        color = DS.textPrimary(isDark),
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = MaterialTheme.typography.bodySmall,
    )
}
