package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.DateFormatPrefs
import com.garvimex.common.deviceTimeTextOrDash
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceService
import com.garvimex.theme.DS
import com.garvimex.theme.AppCard
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.t
import com.russhwolf.settings.Settings

@Composable
fun SettingsScreen(
    onLanguageChange: (AppLanguage) -> Unit = {}
) {
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current

    // Keyed on appLang so the picker is rebuilt on a language switch; any language other than RU
    // gets the English text.
    val tr: (String, String) -> String = remember(appLang) {
        { ru: String, en: String -> if (appLang == AppLanguage.RU) ru else en }
    }
    val scroll = rememberScrollState()

    val manager = DeviceService.manager
    // Read on each recomposition; it decides whether the device-operations card is shown and
    // drives the effect that closes the confirmation dialogs.
    val hasUsbDevice = manager.device != null

    // These are remembered without a key, so the stored preferences are read only once; later
    // changes must go through these states to show up on screen.
    val dateUseSystemState = remember { mutableStateOf(DateFormatPrefs.useSystemFormat()) }
    val dateTimePatternState = remember { mutableStateOf(DateFormatPrefs.dateTimePattern()) }
    val datePatternState = remember { mutableStateOf(DateFormatPrefs.datePattern()) }
    val dateFormatStatusState = remember { mutableStateOf("") }
    val showLogExportDialogState = remember { mutableStateOf(false) }
    val deviceOpsStatusState = remember { mutableStateOf("") }
    val showEraseConfirmState = remember { mutableStateOf(false) }
    val showErrorResetConfirmState = remember { mutableStateOf(false) }

    // Close the device confirmations once the device is gone.
    LaunchedEffect(hasUsbDevice) {
        // The effect runs again only when hasUsbDevice flips. Reconnecting does not reopen a
        // dialog, because the flags stay false.
        if (!hasUsbDevice) {
            showEraseConfirmState.value = false
            showErrorResetConfirmState.value = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(scroll),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text(
                text = t(TrKey.SETTINGS_TITLE),
                style = MaterialTheme.typography.titleLarge,
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.SemiBold
            )
        }

AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_1(isDark, this)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_2(isDark, this)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_3(isDark, onLanguageChange, this)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_4(isDark, dateUseSystemState, dateTimePatternState, datePatternState, appLang, dateFormatStatusState, this)
            }
        // Collected on every composition, even without a device; the helper below gets
        // hasUsbDevice to pick the label.
        val deviceTime by manager.deviceTime.collectAsState()
        val deviceTimeLabel = deviceTimeTextOrDash(deviceTime, hasUsbDevice)
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_6(isDark, deviceTimeLabel, manager, this)
            }
        // Hidden with no device. The matching confirmation flags are cleared by the effect above,
        // so their dialogs cannot outlive the card.
        if (hasUsbDevice) {
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                    settingsScreenLambda27_7(isDark, showEraseConfirmState, showErrorResetConfirmState, deviceOpsStatusState, this)
                }
        }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_8(isDark, showLogExportDialogState, this)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsScreenLambda27_9(isDark, this)
            }
    }
    // The dialogs sit outside the scrolling Column and are driven only by their flags, which are
    // set from the device-operations card.
    if (showEraseConfirmState.value) {
        Dialog(onDismissRequest = { showEraseConfirmState.value = false }) {
            settingsScreenLambda29(isDark, manager, appLang, showEraseConfirmState, deviceOpsStatusState)
        }
    }
    if (showErrorResetConfirmState.value) {
        Dialog(onDismissRequest = { showErrorResetConfirmState.value = false }) {
            settingsScreenLambda31(isDark, manager, appLang, showErrorResetConfirmState, deviceOpsStatusState)
        }
    }
    // Always composed; visibility is passed in, and the lambda clears the flag on close.
    LogExportDialog(
        showLogExportDialogState.value,
        { showLogExportDialogState.value = false },
        isDark,
        appLang
    )
}

/**
 * The in-memory state changes first so the UI updates, then the value is stored under "theme".
 */
private fun onThemeToggled(isDarkMutable: MutableState<Boolean>, value: Boolean) {
    setIsDark(isDarkMutable, value)
    Settings().putBoolean("theme", value)
}

private fun isDarkValue(isDarkMutable: MutableState<Boolean>): Boolean = isDarkMutable.value

private fun setIsDark(isDarkMutable: MutableState<Boolean>, value: Boolean) { isDarkMutable.value = value }
