package com.garvimex.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.t
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.SectionTitle
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

@Composable
private fun settingsDateSection(
    isDark: Boolean,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    appLang: AppLanguage,
    dateFormatStatus: MutableState<String>,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_DATE_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        settingsDateContent(isDark, dateUseSystem, dateTimePattern, datePattern,
            appLang, dateFormatStatus, this)
    }
}

@Composable
private fun settingsDateContent(
    isDark: Boolean,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    appLang: AppLanguage,
    dateFormatStatus: MutableState<String>,
    appCard: ColumnScope,
) {
    val pal = LocalRedrakaColors.current
    // Patterns are stored per language, so they are reloaded whenever appLang changes. This also
    // replaces any unsaved text in the two fields below.
    androidx.compose.runtime.LaunchedEffect(appLang) {
        dateTimePattern.value = DateFormatPrefs.getPattern(appLang)
        datePattern.value = DateFormatPrefs.getDatePattern(appLang)
        dateUseSystem.value = DateFormatPrefs.getUseSystemFormat()
    }

    // The toggle is saved as soon as it changes. The two pattern fields are saved only through the
    // Save button.
    PinnedSwitchRow(
        title = t(TrKey.SETTINGS_DATE_USE_SYSTEM),
        checked = readDateUseSystem(dateUseSystem),
        onCheckedChange = { on ->
            DateFormatPrefs.setUseSystemFormat(on)
            writeDateUseSystem(dateUseSystem, on)
            writeDateFormatStatus(dateFormatStatus, I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED))
        },
    )

    // The custom patterns are only editable while the system format is off. Their stored values
    // are kept while the fields are hidden.
    if (!readDateUseSystem(dateUseSystem)) {
        Spacer(Modifier.height(Dimens.gapNormal))
        // Typing changes only the in-memory state. Nothing is stored until Save is pressed, and an
        // empty pattern is passed on unchanged.
        RedrakaOutlinedField(
            title = t(TrKey.SETTINGS_DATE_MR_DATETIME),
            value = readDateTimePattern(dateTimePattern),
            onValueChange = { writeDateTimePattern(dateTimePattern, it) },
            isDark = isDark,
        )
        Spacer(Modifier.height(Dimens.gapNormal))
        RedrakaOutlinedField(
            title = t(TrKey.SETTINGS_DATE_MR_DATE),
            value = readDatePattern(datePattern),
            onValueChange = { writeDatePattern(datePattern, it) },
            isDark = isDark,
        )
        Spacer(Modifier.height(Dimens.gapNormal))
        Text(
            text = t(TrKey.SETTINGS_DATE_MR_HELP),
            fontSize = Dimens.fontHelper,
            color = pal.textSecondary,
        )
        Spacer(Modifier.height(Dimens.gapNormal))
        // Both patterns are stored under the language current at click time, and both are written
        // on every save, even if only one was edited.
        RedrakaButton(
            text = t(TrKey.SETTINGS_DATE_MR_SAVE),
            onClick = {
                DateFormatPrefs.setPattern(appLang, readDateTimePattern(dateTimePattern))
                DateFormatPrefs.setDatePattern(appLang, readDatePattern(datePattern))
                writeDateFormatStatus(dateFormatStatus, I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED))
            },
        )
    }

    // The status line takes no space until a message has been written.
    if (readDateFormatStatus(dateFormatStatus).isNotEmpty()) {
        Spacer(Modifier.height(Dimens.gapNormal))
        Text(
            text = readDateFormatStatus(dateFormatStatus),
            fontSize = Dimens.fontHelper,
            color = pal.textSecondary,
        )
    }
}

@Composable
private fun settingsTimeSection(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceManager,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_TIME_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        settingsTimeContent(isDark, deviceTimeLabel, manager, this)
    }
}

@Composable
private fun settingsTimeContent(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceManager,
    appCard: ColumnScope,
) {
    PinnedLabeledField(
        label = t(TrKey.SETTINGS_TIME_DEVICE),
        value = deviceTimeLabel,
    )
    // Both device-time buttons stay disabled while no device is connected.
    PinnedButton(
        label = t(TrKey.SETTINGS_TIME_QUERY),
        enabled = manager.device != null,
        onClick = { manager.queryLockDeviceTime() },
    )
    PinnedButton(
        label = t(TrKey.SETTINGS_TIME_SET),
        enabled = manager.device != null,
        onClick = {
            manager.setLockDeviceTime(ZonedDateTime.now(ZoneId.systemDefault()).toInstant())
        },
    )
}

@Composable
private fun settingsDataSection(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_DATA_MGMT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        settingsDataContent(isDark, showEraseConfirm, showErrorResetConfirm,
            deviceOpsStatus, this)
    }
}

@Composable
private fun settingsDataContent(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
    appCard: ColumnScope,
) {
    val pal = LocalRedrakaColors.current
    // This only opens the confirmation. The erase runs in onEraseConfirmed.
    PinnedButton(
        label = t(TrKey.BTN_ERASE_DEVICE),
        dangerous = true,
        onClick = { showEraseConfirm.value = true },
    )
    Spacer(Modifier.height(Dimens.gapNormal))
    Text(
        text = t(TrKey.SETTINGS_ERROR_RESET_SECTION),
        fontSize = Dimens.fontTitle,
        fontWeight = FontWeight.SemiBold,
        color = pal.textPrimary,
    )
    Spacer(Modifier.height(Dimens.gapSmall))
    PinnedButton(
        label = t(TrKey.SETTINGS_ERROR_RESET_BTN),
        dangerous = true,
        onClick = { showErrorResetConfirm.value = true },
    )
    // This shares one status line with the error-reset flow, so the latest operation's message
    // replaces the earlier one.
    if (readDeviceOpsStatus(deviceOpsStatus).isNotEmpty()) {
        Spacer(Modifier.height(Dimens.gapNormal))
        Text(
            text = readDeviceOpsStatus(deviceOpsStatus),
            fontSize = Dimens.fontHelper,
            color = pal.textSecondary,
        )
    }
}

@Composable
private fun settingsDiagSection(
    isDark: Boolean,
    showLogExportDialog: MutableState<Boolean>,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_DIAG_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        settingsDiagContent(isDark, showLogExportDialog, this)
    }
}

@Composable
private fun settingsDiagContent(
    isDark: Boolean,
    showLogExportDialog: MutableState<Boolean>,
    appCard: ColumnScope,
) {
    val pal = LocalRedrakaColors.current
    // The version is prefixed with "v", so "1.4.2" is shown as "v1.4.2".
    Text(
        text = "v${BuildConfig.VERSION_NAME}",
        fontSize = Dimens.fontBody,
        fontFamily = JetBrainsMono,
        color = pal.textMuted,
    )
    Spacer(Modifier.height(Dimens.gapNormal))
    // This only raises the export-dialog flag, and nothing is exported here.
    PinnedButton(
        label = t(TrKey.SETTINGS_EXPORT_LOGS),
        dangerous = true,
        onClick = { writeShowLogExportDialog(showLogExportDialog, true) },
    )
}

@Composable
private fun settingsAboutSection(
    isDark: Boolean,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_ABOUT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        settingsAboutContent(isDark, this)
    }
}

@Composable
private fun settingsAboutContent(
    isDark: Boolean,
    appCard: ColumnScope,
) {
    val pal = LocalRedrakaColors.current
    val uriHandler = androidx.compose.ui.platform.LocalUriHandler.current

    // The language is read once per composition and picks the license wording below.
    val staticLang = readAppLanguage()
    val repoUrl = when {
        staticLang == AppLanguage.EN -> "https://repo.example/android-app"
        else -> "https://repo.example/android-app"
    }
    val staticData = t(TrKey.SETTINGS_ABOUT_STATIC)

    Column(Modifier.fillMaxWidth().padding(top = 4.dp)) {
        com.garvimex.ui.widgets.CollapsibleTitledSection(
            title = t(TrKey.SETTINGS_ABOUT),
            expanded = isDark,
        ) {
            Text(staticData, fontSize = Dimens.fontBody, color = pal.textPrimary)
            Spacer(Modifier.height(Dimens.gapRegular))
            Text(t(TrKey.SETTINGS_ABOUT_REPO) + ":", fontSize = Dimens.fontBody, fontWeight = FontWeight.Bold, color = pal.textPrimary)
            Text(repoUrl, fontSize = Dimens.fontBody,
                color = pal.accent,
                modifier = Modifier.clickable { uriHandler.openUri(repoUrl) })
            Spacer(Modifier.height(Dimens.gapRegular))
            Text(t(TrKey.SETTINGS_ABOUT_LICENSE) + ":", fontSize = Dimens.fontBody, fontWeight = FontWeight.Bold, color = pal.textPrimary)
            Text(when (staticLang) {
                AppLanguage.EN -> "CC BY-NC-SA 4.0 (non-commercial use only)"
                else -> "CC BY-NC-SA 4.0 (некоммерческое использование)"
            }, fontSize = Dimens.fontBody, color = pal.textSecondary)
            Spacer(Modifier.height(Dimens.gapRegular))
            Text(t(TrKey.SETTINGS_ABOUT_FEEDBACK), fontSize = Dimens.fontBody, color = pal.textPrimary)
        }
    }
}

/**
 * The dialog is closed before the connection check, so it closes even when the erase cannot start.
 */
private fun onEraseConfirmed(
    manager: DeviceManager,
    appLang: AppLanguage,
    showEraseConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    writeShowEraseConfirm(showEraseConfirm, false)
    // Without a device, the manager is not called and only an error message is shown.
    if (manager.device == null) {
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
    } else {
        manager.clearDeviceSessions()
        // This message means the request was issued, not that the erase finished.
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_STARTED))
    }
}

/**
 * Builds the outcome message for the legacy save. For example, base "Failed" with detail "timeout"
 * gives "Failed\ntimeout", and a blank detail gives just "Failed".
 */
private fun onLegacySaveResult(
    appLang: AppLanguage,
    deviceOpsStatus: MutableState<String>,
    ok: Boolean,
    failureDetail: String?,
) {
    val msg = if (ok) {
        I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_OK)
    } else {
        val base = I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_ERR)
        // A blank or whitespace-only detail counts as absent, so no empty second line is added.
        val detail = failureDetail?.takeIf { it.isNotBlank() }
        if (detail != null) "$base\n$detail" else base
    }
    writeDeviceOpsStatus(deviceOpsStatus, msg)
}

/**
 * Same guard as erase: the dialog is closed first, and nothing is sent without a device.
 */
private fun onErrorResetConfirmed(
    manager: DeviceManager,
    appLang: AppLanguage,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    writeShowErrorResetConfirm(showErrorResetConfirm, false)
    if (manager.device == null) {
        // This reuses the erase "not connected" text for this action.
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
    } else {
        // The outcome is reported through onLegacySaveResult, which writes to the same status
        // state as the started message below.
        manager.legacyMainFormSaveMrYes { ok, failureDetail ->
            onLegacySaveResult(appLang, deviceOpsStatus, ok, failureDetail)
        }
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED))
    }
}

/**
 * These helpers only unwrap state. Reading .value during composition still subscribes the caller,
 * so writes trigger recomposition.
 */
private fun readDeviceTime(state: State<Instant>): Instant = state.value

private fun readDateUseSystem(state: MutableState<Boolean>): Boolean = state.value

private fun writeDateUseSystem(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDateTimePattern(state: MutableState<String>): String = state.value

private fun writeDateTimePattern(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDatePattern(state: MutableState<String>): String = state.value

private fun writeDatePattern(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readDateFormatStatus(state: MutableState<String>): String = state.value

private fun writeDateFormatStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowLogExportDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLogExportDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readDeviceOpsStatus(state: MutableState<String>): String = state.value

private fun writeDeviceOpsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowEraseConfirm(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowEraseConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowErrorResetConfirm(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowErrorResetConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
