/*
 * Builds the settings screen as one vertically scrolling column of cards: appearance, display
 * units, language, date format, device time, a data danger zone shown only while a device is
 * attached, diagnostics and about. SettingsScreen remembers the state holders for the date-format
 * fields, status lines and dialog flags and passes them down, so the sections and the dialogs
 * composed after the column read and write the same objects. Units and date formats reach
 * DisplayUnitsPrefs and DateFormatPrefs only through their Apply or Default buttons. The theme
 * switch saves at once, and language changes go out through the onLanguageChange callback. Device
 * actions run on DeviceService.manager and report back through one shared status string.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.AppBuildInfo
import com.garvimex.I18n
import com.garvimex.LocalAppLanguage
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.dateTimeString
import com.garvimex.common.deviceTimeTextOrDash
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.logging.PlatformLogging
import com.garvimex.t
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.LabeledField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.SubSectionTitle
import com.garvimex.theme.feedbackMessageTextColor
import com.garvimex.theme.feedbackMessageTone
import com.russhwolf.settings.Settings
import java.time.Instant
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_dark_mode
import norvonix.common.generated.resources.ic_light_mode
import norvonix.common.generated.resources.ic_rotate_right
import org.jetbrains.compose.resources.painterResource

/**
 * Entry composable for the settings screen. onLanguageChange defaults to a no-op, so with the
 * default the language chips still highlight the current language but clicking them does nothing.
 * The caller owns the language switch, and the chips move only when LocalAppLanguage changes.
 */
@Composable
fun SettingsScreen(
    onLanguageChange: (AppLanguage) -> Unit = {}
) {
    // Reads the shared theme state's value during composition, which subscribes this screen to it,
    // so toggling the theme recomposes the screen and every section gets the new plain Boolean.
    val isDark = LocalThemeIsDark.current.value
    // Current UI language. It is handed to the date-format buttons and the confirm handlers, so
    // their status texts are built with I18n.string in the language that is active when the button
    // is pressed.
    val appLang = LocalAppLanguage.current

    val tr: (String, String) -> String = remember(appLang) {
        { ru: String, en: String -> if (appLang == AppLanguage.RU) ru else en }
    }
    val scroll = rememberScrollState()

    // This manager is passed to every device action below: the time buttons, both confirm dialogs
    // and the deviceTime flow collected further down.
    val manager = DeviceService.manager
    // Taken from manager.device each time this function recomposes. It decides whether the data
    // card is composed, feeds the device-time label and keys the LaunchedEffect below.
    val hasUsbDevice = manager.device != null

    // The date-format drafts start from DateFormatPrefs, but remember reads the prefs only on
    // first composition. Prefs written elsewhere afterwards do not reach these fields while the
    // screen stays composed.
    val dateUseSystemState = remember { mutableStateOf(DateFormatPrefs.useSystemFormat()) }
    val dateTimePatternState = remember { mutableStateOf(DateFormatPrefs.dateTimePattern()) }
    val datePatternState = remember { mutableStateOf(DateFormatPrefs.datePattern()) }
    // An empty value means no status line, because DateFormatContent shows the text only when it
    // is not blank.
    val dateFormatStatusState = remember { mutableStateOf("") }
    // Raised by the diagnostics export button and cleared by the close lambda handed to
    // LogExportDialog.
    val showLogExportDialogState = remember { mutableStateOf(false) }
    // Shared by both confirm dialogs and the danger zone. The confirm handlers write messages
    // here, and DangerZoneContent shows the latest one under its buttons.
    val deviceOpsStatusState = remember { mutableStateOf("") }
    // Flags for the two confirmation dialogs. The danger-zone buttons raise them, and Cancel,
    // dismiss or the confirm handlers lower them.
    val showEraseConfirmState = remember { mutableStateOf(false) }
    val showErrorResetConfirmState = remember { mutableStateOf(false) }

    // Close the device confirmations once the device is gone.
    LaunchedEffect(hasUsbDevice) {
        // Runs on first composition and again each time hasUsbDevice changes. Only a change to
        // false closes the dialogs; a reconnect leaves the flags as they are.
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
            // The title uses t() with a translation key, unlike the status messages, which are
            // resolved with I18n.string and the explicit appLang.
            Text(
                text = t(TrKey.SETTINGS_TITLE),
                style = MaterialTheme.typography.titleLarge,
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.SemiBold
            )
        }

AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                AppearanceSection(isDark)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                UnitsSection(isDark)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                LanguageSection(isDark, onLanguageChange)
            }
// The date section receives the screen-level state holders and appLang; the trailing this is the
// AppCard column scope.
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsDateSection(isDark, dateUseSystemState, dateTimePatternState, datePatternState, appLang, dateFormatStatusState, this)
            }
        // collectAsState subscribes to manager.deviceTime, so every new value the manager emits
        // re-renders the label below.
        val deviceTime by manager.deviceTime.collectAsState()
        // Turning the time into text is left to deviceTimeTextOrDash, which also receives the
        // connection flag.
        val deviceTimeLabel = deviceTimeTextOrDash(deviceTime, hasUsbDevice)
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsTimeSection(isDark, deviceTimeLabel, manager, this)
            }
        // The danger zone is composed only while hasUsbDevice is true. Its dialogs further down
        // sit outside this check, which is why the LaunchedEffect above also clears their flags.
        if (hasUsbDevice) {
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                    settingsDataSection(isDark, showEraseConfirmState, showErrorResetConfirmState, deviceOpsStatusState, this)
                }
        }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsDiagSection(isDark, showLogExportDialogState, this)
            }
AppCard(isDark, modifier = Modifier.fillMaxWidth()) {
                settingsAboutSection(isDark, this)
            }
    }
    // Both dialogs are composed after the Column, outside its scroll, and each is driven by its
    // own flag. A dismiss request clears the flag exactly as Cancel does.
    if (showEraseConfirmState.value) {
        Dialog(onDismissRequest = { showEraseConfirmState.value = false }) {
            EraseConfirmContent(isDark, manager, appLang, showEraseConfirmState, deviceOpsStatusState)
        }
    }
    if (showErrorResetConfirmState.value) {
        Dialog(onDismissRequest = { showErrorResetConfirmState.value = false }) {
            ErrorResetConfirmContent(isDark, manager, appLang, showErrorResetConfirmState, deviceOpsStatusState)
        }
    }
    // LogExportDialog is always composed. It gets the flag as its first argument plus a lambda
    // that clears the flag, so that single flag decides whether the dialog is open.
    LogExportDialog(
        showLogExportDialogState.value,
        { showLogExportDialogState.value = false },
        isDark,
        appLang
    )
}

/**
 * Applies a theme change in two steps: the shared state first, so the UI switches at once, then
 * the multiplatform Settings store under the key "theme". A new Settings() instance is constructed
 * on every toggle.
 */
private fun onThemeToggled(isDarkMutable: MutableState<Boolean>, value: Boolean) {
    setIsDark(isDarkMutable, value)
    Settings().putBoolean("theme", value)
}

private fun isDarkValue(isDarkMutable: MutableState<Boolean>): Boolean = isDarkMutable.value

/**
 * Writing the shared holder recomposes every composable that reads LocalThemeIsDark.current.value,
 * this screen included.
 */
private fun setIsDark(isDarkMutable: MutableState<Boolean>, value: Boolean) { isDarkMutable.value = value }

@Composable
private fun AppearanceSection(isDark: Boolean) {
    SectionTitle(t(TrKey.SETTINGS_APPEARANCE), isDark)
    // The appearance card holds only the theme row. The row reads the shared theme state itself
    // and takes isDark only for its text colours.
    InnerContainer(isDark, Modifier.fillMaxWidth()) { ThemeSwitchRow(isDark) }
}

/**
 * Строка переключения светлой/тёмной темы: иконка, название текущей темы,
 * подсказка и тумблер.
 *
 * [isDark] задаёт цвета текста, а сам тумблер читает и меняет
 * состояние из [LocalThemeIsDark].
 */
@Composable
private fun ThemeSwitchRow(isDark: Boolean) {
    // Общее для приложения состояние темы из CompositionLocal.
    var isDarkMutable by LocalThemeIsDark.current
    // This is the same MutableState object as the delegate above. It is kept as a holder because
    // onThemeToggled needs the state itself, not its Boolean value.
    val isDarkState = LocalThemeIsDark.current

    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // В тёмной теме показывается иконка светлой и наоборот.
            val icon = if (isDarkMutable) Res.drawable.ic_light_mode else Res.drawable.ic_dark_mode
            // contentDescription is null, so the icon is decorative for accessibility, and the
            // theme name next to it carries the meaning.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isDarkMutable) DS.blue400 else DS.amber500
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label follows isDarkMutable, the live shared state, while its colour follows
                // the isDark argument. When called from SettingsScreen, both come from the same
                // state.
                Text(
                    text = if (isDarkMutable) t(TrKey.SETTINGS_THEME_DARK)
                           else t(TrKey.SETTINGS_THEME_LIGHT),
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = t(TrKey.SETTINGS_THEME_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Toggling writes straight into the shared LocalThemeIsDark state, so every reader of it
        // recomposes with the new theme. The isDark argument is supplied by the caller and is not
        // changed here. onThemeToggled also stores the choice for the next start.
        Switch(
            checked = isDarkMutable,
            onCheckedChange = { onThemeToggled(isDarkState, it) },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = DS.blue600
            )
        )
    }
}

@Composable
private fun UnitsSection(isDark: Boolean) {
    SectionTitle(t(TrKey.SETTINGS_UNITS_SECTION), isDark)
    // Like every other card, the units card is a section title above an inner container; here the
    // container holds the chip rows and the Apply button.
    InnerContainer(isDark, Modifier.fillMaxWidth()) { UnitsSectionBody(isDark) }
}

/**
 * Units standards: temperature, the two pressure families and the value precision, each as a
 * row of chips, with Apply below them.
 */
@Composable
private fun UnitsSectionBody(isDark: Boolean) {
    // These are local drafts of the four unit prefs, read from DisplayUnitsPrefs only on first
    // composition. Apply does not re-read them, and unapplied edits are lost when this body leaves
    // the composition.
    var tempUnit by remember { mutableStateOf(DisplayUnitsPrefs.temperatureUnit()) }
    var hpaUnit by remember { mutableStateOf(DisplayUnitsPrefs.pressureHpaUnit()) }
    var kgfUnit by remember { mutableStateOf(DisplayUnitsPrefs.pressureKgfUnit()) }
    var valueDecimals by remember { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }

    // Separate scroll states let the hPa and kgf chip rows scroll sideways on narrow widths. The
    // temperature and precision rows have two chips each and do not scroll.
    val hpaScroll = rememberScrollState()
    val kgfScroll = rememberScrollState()

    Text(
        t(TrKey.SETTINGS_UNITS_TEMP),
        color = if (isDark) Color.White else DS.textPrimaryLight,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A chip is highlighted when the draft equals its value; clicking it only replaces the
        // draft.
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_TEMP_C),
            selected = tempUnit == TemperatureDisplayUnit.CELSIUS,
            onClick = { tempUnit = TemperatureDisplayUnit.CELSIUS },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_TEMP_F),
            selected = tempUnit == TemperatureDisplayUnit.FAHRENHEIT,
            onClick = { tempUnit = TemperatureDisplayUnit.FAHRENHEIT },
            isDark = isDark,
        )
    }

    Spacer(Modifier.height(12.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_PRESS_HPA),
        color = if (isDark) Color.White else DS.textPrimaryLight,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(hpaScroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_HPA),
            selected = hpaUnit == PressureHpaDisplayUnit.HPA,
            onClick = { hpaUnit = PressureHpaDisplayUnit.HPA },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_KPA),
            selected = hpaUnit == PressureHpaDisplayUnit.KPA,
            onClick = { hpaUnit = PressureHpaDisplayUnit.KPA },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_MMHG),
            selected = hpaUnit == PressureHpaDisplayUnit.MMHG,
            onClick = { hpaUnit = PressureHpaDisplayUnit.MMHG },
            isDark = isDark,
        )
    }

    Spacer(Modifier.height(12.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_PRESS_KGF),
        color = if (isDark) Color.White else DS.textPrimaryLight,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(kgfScroll),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_NATIVE),
            selected = kgfUnit == PressureKgfDisplayUnit.KGF_PER_CM2,
            onClick = { kgfUnit = PressureKgfDisplayUnit.KGF_PER_CM2 },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_MPA),
            selected = kgfUnit == PressureKgfDisplayUnit.MPA,
            onClick = { kgfUnit = PressureKgfDisplayUnit.MPA },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_BAR),
            selected = kgfUnit == PressureKgfDisplayUnit.BAR,
            onClick = { kgfUnit = PressureKgfDisplayUnit.BAR },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_PSI),
            selected = kgfUnit == PressureKgfDisplayUnit.PSI,
            onClick = { kgfUnit = PressureKgfDisplayUnit.PSI },
            isDark = isDark,
        )
    }

    Spacer(Modifier.height(14.dp))
    Text(
        t(TrKey.SETTINGS_UNITS_VALUE_PRECISION),
        color = if (isDark) Color.White else DS.textPrimaryLight,
        fontWeight = FontWeight.Medium,
        style = MaterialTheme.typography.bodyMedium,
    )
    Spacer(Modifier.height(6.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the values 1 and 2 have chips. A stored count of 3, for example, leaves both chips
        // unselected until one is clicked, and Apply then writes the 1 or 2.
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_DECIMAL_1),
            selected = valueDecimals == 1,
            onClick = { valueDecimals = 1 },
            isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_UNITS_DECIMAL_2),
            selected = valueDecimals == 2,
            onClick = { valueDecimals = 2 },
            isDark = isDark,
        )
    }

    Spacer(Modifier.height(14.dp))
    // Apply makes four separate DisplayUnitsPrefs calls in a fixed order: temperature, hPa family,
    // kgf family, then decimals. Nothing in this section reports that the save happened.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // Persists the selected units; the choices above only change local state.
        PrimaryButton(
            t(TrKey.SETTINGS_UNITS_APPLY),
            onClick = {
                DisplayUnitsPrefs.setTemperatureUnit(tempUnit)
                DisplayUnitsPrefs.setPressureHpaUnit(hpaUnit)
                DisplayUnitsPrefs.setPressureKgfUnit(kgfUnit)
                DisplayUnitsPrefs.setValueDecimals(valueDecimals)
            },
        )
    }
}

// Helpers that read and write the display-unit and decimal-count states.
private fun MutableState<TemperatureDisplayUnit>.getTempUnit(): TemperatureDisplayUnit = value
private fun MutableState<TemperatureDisplayUnit>.setTempUnit(unit: TemperatureDisplayUnit) { value = unit }

private fun MutableState<PressureHpaDisplayUnit>.getHpaUnit(): PressureHpaDisplayUnit = value
private fun MutableState<PressureHpaDisplayUnit>.setHpaUnit(unit: PressureHpaDisplayUnit) { value = unit }

private fun MutableState<PressureKgfDisplayUnit>.getKgfUnit(): PressureKgfDisplayUnit = value
private fun MutableState<PressureKgfDisplayUnit>.setKgfUnit(unit: PressureKgfDisplayUnit) { value = unit }

private fun MutableState<Int>.getValueDecimals(): Int = value
private fun MutableState<Int>.setValueDecimals(decimals: Int) { value = decimals }

@Composable
private fun LanguageSection(isDark: Boolean, onLanguageChange: (AppLanguage) -> Unit) {
    SectionTitle(t(TrKey.SETTINGS_LANG_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) { languageSettingsContent(isDark, onLanguageChange, this) }
}

// Language picker: a label and one toggle chip per supported UI language.
@Composable
private fun languageSettingsContent(
    isDark: Boolean,
    onLanguageChange: (AppLanguage) -> Unit,
    innerContainer: ColumnScope,
) {
    // The selection comes from LocalAppLanguage, not from local state, so a chip stays highlighted
    // until whoever provides the language changes it.
    val uiLang = LocalAppLanguage.current
    Text(
        text = t(TrKey.SETTINGS_LANG_LABEL), color = DS.textMuted(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Clicking the language that is already selected still calls onLanguageChange with the
        // same value.
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_RU), selected = uiLang == AppLanguage.RU,
            onClick = { onLanguageChange(AppLanguage.RU) }, isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_EN), selected = uiLang == AppLanguage.EN,
            onClick = { onLanguageChange(AppLanguage.EN) }, isDark = isDark,
        )
    }
}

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
    // The date section passes the screen's state holders straight through to DateFormatContent, so
    // edits survive recomposition of the section itself.
    SectionTitle(t(TrKey.SETTINGS_DATE_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        DateFormatContent(isDark, dateUseSystem, dateTimePattern, datePattern,
            appLang, dateFormatStatus)
    }
}

// Date format section: OS sync switch, pattern fields, example and token hints,
// apply/default buttons and the status line.
@Composable
private fun ColumnScope.DateFormatContent(
    isDark: Boolean,
    dateUseSystemState: MutableState<Boolean>,
    dateTimePatternState: MutableState<String>,
    datePatternState: MutableState<String>,
    appLang: AppLanguage,
    dateFormatStatusState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text column whatever width the switch leaves, so a long hint
            // wraps instead of pushing the switch out of the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t(TrKey.SETTINGS_DATE_SYNC_OS),
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    t(TrKey.SETTINGS_DATE_SYNC_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Toggling only writes the state; in this section it takes effect only once Apply or
            // Default passes it to saveDateFormats or resetDateFormats.
            Switch(
                checked = dateUseSystemState.value,
                onCheckedChange = { dateUseSystemState.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = DS.blue600,
                ),
            )
        }

        Spacer(Modifier.height(8.dp))

        // Both fields are bound directly to the screen-level pattern states and are not tied to
        // the switch here. What actually reaches the prefs is decided in saveDateFormats.
        LabeledField(
            label = t(TrKey.SETTINGS_DATE_PATTERN_DT),
            value = dateTimePatternState.value,
            onValueChange = { dateTimePatternState.value = it },
            isDark = isDark,
        )
        Spacer(Modifier.height(6.dp))
        LabeledField(
            label = t(TrKey.SETTINGS_DATE_PATTERN_D),
            value = datePatternState.value,
            onValueChange = { datePatternState.value = it },
            isDark = isDark,
        )

        Spacer(Modifier.height(8.dp))
        // Instant.now() is evaluated during composition, so the example shows the moment of the
        // last recomposition of this section, for example after a keystroke, and does not tick on
        // its own.
        Text(
            text = "${t(TrKey.SETTINGS_DATE_EXAMPLE)} ${dateTimeString(Instant.now())}",
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = t(TrKey.SETTINGS_DATE_TOKENS),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons take weight(1f) and split the row evenly. Each reads the draft states
            // at click time, not at composition.
            PrimaryButton(
                text = t(TrKey.SETTINGS_APPLY),
                onClick = {
                    saveDateFormats(
                        appLang, dateUseSystemState, dateTimePatternState,
                        datePatternState, dateFormatStatusState,
                    )
                },
                modifier = Modifier.weight(1f),
            )
            // Default overwrites the switch, both fields and the stored prefs in one click, with
            // no confirmation step.
            SecondaryButton(
                text = t(TrKey.SETTINGS_DEFAULT),
                onClick = {
                    resetDateFormats(
                        appLang, dateUseSystemState, dateTimePatternState,
                        datePatternState, dateFormatStatusState,
                    )
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
        }

        // Nothing in this section clears the status once it is set. The saved message, always
        // drawn in green, stays until the screen leaves composition.
        if (dateFormatStatusState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = dateFormatStatusState.value,
                color = DS.green600,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}

private fun dateUseSystemChanged(dateUseSystem: MutableState<Boolean>, useSystem: Boolean) {
    dateUseSystem.value = useSystem
}

private fun dateTimePatternChanged(dateTimePattern: MutableState<String>, pattern: String) {
    dateTimePattern.value = pattern
}

private fun datePatternChanged(datePattern: MutableState<String>, pattern: String) {
    datePattern.value = pattern
}

/**
 * Writes the switch first and leaves the typed patterns in the UI either way. Example: with the
 * switch on and the field edited to "yyyy-MM-dd", only setUseSystemFormat(true) runs, so the
 * stored patterns keep their old values and a freshly composed screen starts from them.
 */
private fun saveDateFormats(
    appLang: AppLanguage,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    dateFormatStatus: MutableState<String>,
) {
    DateFormatPrefs.setUseSystemFormat(dateUseSystem.value)
    // Custom patterns are only stored when the system format is not used.
    if (!dateUseSystem.value) {
        DateFormatPrefs.setDateTimePattern(dateTimePattern.value)
        DateFormatPrefs.setDatePattern(datePattern.value)
    }
    // The message is resolved once with appLang and stored as a plain string, so a later language
    // change does not translate it.
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}

/**
 * Restores the built-in defaults: system format off and the day-first patterns below. The draft
 * states are updated first so the fields show the values at once, and then the same values go to
 * DateFormatPrefs.
 */
private fun resetDateFormats(
    appLang: AppLanguage,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    dateFormatStatus: MutableState<String>,
) {
    dateUseSystem.value = false
    dateTimePattern.value = "dd.MM.yyyy HH:mm:ss"
    datePattern.value = "dd.MM.yyyy"
    DateFormatPrefs.setUseSystemFormat(false)
    // Reading the prefs values back from the states just set keeps prefs and fields equal, so
    // changing a default means editing only the two literals above.
    DateFormatPrefs.setDateTimePattern(dateTimePattern.value)
    DateFormatPrefs.setDatePattern(datePattern.value)
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}

@Composable
private fun settingsTimeSection(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceManager,
    appCard: ColumnScope,
) {
    // The time card only lays out the current label and the two buttons; the label is worked out
    // by the caller from manager.deviceTime.
    SectionTitle(t(TrKey.SETTINGS_TIME_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        DeviceTimeSection(isDark, deviceTimeLabel, manager)
    }
}

// The device time block of the settings screen: the device time
// label and value, and the buttons that read the time from the device and sync it from the PC.
@Composable
private fun ColumnScope.DeviceTimeSection(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceManager,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(t(TrKey.SETTINGS_TIME_DEVICE), color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall)
            Text(
                deviceTimeLabel,
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // remember(manager) keeps one lambda per manager, so the button gets the same onClick
            // across recompositions. The true argument is passed to getDeviceTime as is.
            SecondaryButton(t(TrKey.SETTINGS_TIME_READ), onClick = remember(manager) { { manager.getDeviceTime(true) } }, isDark = isDark)
            // Sync calls setDeviceTime with no arguments and writes no status here. A new time
            // reaches the label only through manager.deviceTime.
            PrimaryButton(t(TrKey.SETTINGS_TIME_SYNC_PC), onClick = remember(manager) { { manager.setDeviceTime() } })
        }
    }
}

@Composable
private fun settingsDataSection(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
    appCard: ColumnScope,
) {
    // This card is reached only from inside the hasUsbDevice check in SettingsScreen.
    SectionTitle(t(TrKey.SETTINGS_DATA_MGMT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        DangerZoneContent(isDark, showEraseConfirm, showErrorResetConfirm,
            deviceOpsStatus)
    }
}

// Danger zone of the data settings: the erase and error-reset buttons, which open their
// confirmations, and the device operation status shown under them when it is not blank.
@Composable
private fun ColumnScope.DangerZoneContent(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>
) {
    SubSectionTitle(t(TrKey.SETTINGS_DATA_DANGER), isDark = isDark)
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both buttons only raise their dialog's flag. The device is not touched until the
        // dialog's confirm handler runs.
        DangerButton(
            modifier = Modifier.height(40.dp),
            text = t(TrKey.SETTINGS_DATA_ERASE),
            icon = painterResource(Res.drawable.ic_rotate_right),
            isDark = isDark,
            onClick = { showEraseConfirm.value = true }
        )
        PrimaryOutlineButton(
            modifier = Modifier.height(40.dp),
            text = t(TrKey.SETTINGS_LEGACY_MR_YES_BUTTON),
            icon = painterResource(Res.drawable.ic_rotate_right),
            isDark = isDark,
            onClick = { showErrorResetConfirm.value = true }
        )
    }
    // The status line is shared by erase and error reset, so the newest write wins, and a blank
    // value hides the line.
    if (deviceOpsStatus.value.isNotBlank()) {
        Spacer(modifier = Modifier.height(6.dp))
        // Tone and colour are derived from the message text itself through feedbackMessageTone,
        // not from a separate success flag.
        val statusTone = deviceOpsStatus.value.feedbackMessageTone()
        Text(
            text = deviceOpsStatus.value,
            color = statusTone.feedbackMessageTextColor(isDark),
            style = MaterialTheme.typography.labelSmall
        )
    }
}

// ---- Destructive erase ----------------------------------------------------

@Composable
private fun EraseConfirmContent(
    isDark: Boolean,
    manager: DeviceManager,
    appLang: AppLanguage,
    showEraseConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    // Confirmation card: title, explanation, and cancel / erase buttons.
    Column(
        modifier = Modifier
            .widthIn(min = 360.dp, max = 440.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(DS.surface(isDark), RoundedCornerShape(16.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The Column above holds the card between 360 and 440 dp wide, so the title and warning
        // text wrap inside that range.
        Text(t(TrKey.SETTINGS_ERASE_TITLE), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        Text(t(TrKey.SETTINGS_ERASE_TEXT), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark), lineHeight = 19.sp)

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only clears the flag. The device is not contacted, and the status line keeps
            // whatever it showed.
            SecondaryButton(
                text = t(TrKey.SETTINGS_CANCEL),
                onClick = { showEraseConfirm.value = false },
                isDark = isDark,
                modifier = Modifier.weight(1f).height(44.dp),
            )
            // The only path to the erase from this card. The manager, language and both state
            // holders go to onEraseConfirmed, so whether the card closes and what status is
            // shown afterwards are decided there. The red fill marks this as the destructive
            // choice.
            Button(
                onClick = { onEraseConfirmed(manager, appLang, showEraseConfirm, deviceOpsStatus) },
                modifier = Modifier.weight(1f).height(44.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DS.red600,
                    contentColor = Color.White,
                ),
                shape = RoundedCornerShape(10.dp),
                content = SettingsScreenSlots.eraseConfirmButtonText,
            )
        }
    }
}

// Confirmation card for the legacy MR-YES step: cancel closes it, confirm runs the action.
@Composable
private fun ErrorResetConfirmContent(
    isDark: Boolean,
    manager: DeviceManager,
    appLang: AppLanguage,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>
) {
    // Unlike the erase card, this card sets only a 440 dp maximum width, so it can be narrower
    // than 360 dp where the erase card would not.
    Column(
        Modifier
            .widthIn(max = 440.dp)
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT),
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // remember without keys keeps the first lambda. That works because
            // showErrorResetConfirm is the holder SettingsScreen remembered, so the same object
            // arrives on every recomposition.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                remember { { showErrorResetConfirm.value = false } },
                isDark,
                Modifier.weight(1f)
            )
            // The lambda is keyed on manager and appLang, so a language change builds a new one
            // and the status texts use the new language. The state holders are captured from the
            // composition that created it.
            PrimaryButton(
                t(TrKey.SETTINGS_LEGACY_MR_YES_CONFIRM),
                remember(manager, appLang) {
                    { onErrorResetConfirmed(manager, appLang, showErrorResetConfirm, deviceOpsStatus) }
                },
                Modifier.weight(1f)
            )
        }
    }
}

/**
 * Closes the dialog before anything else, so it is gone whatever the outcome. manager.device is
 * checked again at click time because the connection may have dropped while the dialog was open;
 * in that case only the not-connected message is written.
 */
private fun onEraseConfirmed(
    manager: DeviceManager,
    appLang: AppLanguage,
    showEraseConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    writeShowEraseConfirm(showEraseConfirm, false)
    if (manager.device == null) {
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
    } else {
        // The started message is written after clearDeviceSessions returns. Nothing here writes a
        // finished or failed message for the erase.
        manager.clearDeviceSessions()
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_STARTED))
    }
}

/**
 * Builds the result message for the MR-YES save. On failure, a non-blank detail is added on its
 * own line: ok=false with detail "timeout" gives the error text, a newline, then "timeout". A null
 * or all-space detail gives the error text alone.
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
        val detail = failureDetail?.takeIf { it.isNotBlank() }
        if (detail != null) "$base\n$detail" else base
    }
    writeDeviceOpsStatus(deviceOpsStatus, msg)
}

/**
 * Follows the same order as onEraseConfirmed: close the dialog, check the device again, then act.
 * The not-connected case reuses the erase key's message.
 */
private fun onErrorResetConfirmed(
    manager: DeviceManager,
    appLang: AppLanguage,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>,
) {
    writeShowErrorResetConfirm(showErrorResetConfirm, false)
    if (manager.device == null) {
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
    } else {
        // The callback writes the final message through onLegacySaveResult whenever the manager
        // invokes it. That replaces whatever the status holds at that moment, including the
        // started message written below.
        manager.legacyMainFormSaveMrYes { ok, failureDetail ->
            onLegacySaveResult(appLang, deviceOpsStatus, ok, failureDetail)
        }
        writeDeviceOpsStatus(deviceOpsStatus, I18n.string(appLang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED))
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
        // The diagnostics card only raises the export flag. The export itself happens in
        // LogExportDialog, which SettingsScreen composes.
        DiagnosticsExportBody(isDark, showLogExportDialog)
    }
}

/**
 * The export button is composed only when encrypted export is supported. Otherwise an unavailable
 * note stands in its place, so the dialog flag cannot be raised from this card.
 */
@Composable
private fun DiagnosticsExportBody(
    isDark: Boolean,
    showLogExportDialog: MutableState<Boolean>,
) {
    Text(t(TrKey.SETTINGS_DIAG_SAVE_HINT), style = MaterialTheme.typography.labelSmall, color = DS.textMuted(isDark), lineHeight = 17.sp)
    Spacer(Modifier.height(10.dp))
    // The export button is only offered where the platform can encrypt the log archive
    if (PlatformLogging.supportsEncryptedLogExport) {
        // The Box keeps the button at the start edge, while widthIn caps it at 280 dp.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            PrimaryOutlineButton(
                text = t(TrKey.SETTINGS_DIAG_EXPORT_BTN),
                onClick = { showLogExportDialog.value = true },
                isDark = isDark,
                modifier = Modifier.widthIn(max = 280.dp),
            )
        }
    } else {
        Text(t(TrKey.SETTINGS_DIAG_EXPORT_UNAVAILABLE), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
    }
}

@Composable
private fun settingsAboutSection(
    isDark: Boolean,
    appCard: ColumnScope,
) {
    SectionTitle(t(TrKey.SETTINGS_ABOUT), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) {
        AboutInfoRows(isDark)
    }
}

/**
 * Four label and value rows separated by 8 dp spacers. The build number and build date come from
 * AppBuildInfo, the version text is a literal here, and the vendor value is a translated string.
 */
@Composable
private fun AboutInfoRows(isDark: Boolean) {
    InfoRow(t(TrKey.SETTINGS_ABOUT_VERSION), "Eclerk 2.0", isDark); Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_NUMBER), AppBuildInfo.versionBuild, isDark); Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_DATE), AppBuildInfo.buildDate, isDark); Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_VENDOR), t(TrKey.SETTINGS_VENDOR_GARVIMEX), isDark)
}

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

/**
 * All device status writes go through here: the not-connected and started messages from both
 * confirm handlers and the MR-YES result from onLegacySaveResult.
 */
private fun writeDeviceOpsStatus(state: MutableState<String>, value: String) {
    state.value = value
}

private fun readShowEraseConfirm(state: MutableState<Boolean>): Boolean = state.value

/**
 * Only onEraseConfirmed calls this, to close its dialog. Cancel and dismiss write the flag
 * directly.
 */
private fun writeShowEraseConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowErrorResetConfirm(state: MutableState<Boolean>): Boolean = state.value

/**
 * Only onErrorResetConfirmed calls this, to close its dialog before contacting the device.
 */
private fun writeShowErrorResetConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
