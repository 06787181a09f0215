package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.DateFormatPrefs
import com.garvimex.localAppLanguage
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SettingsToggleChip

// Language picker: a label and one toggle chip per supported UI language.
@Composable
private fun languageSettingsContent(
    isDark: Boolean,
    onLanguageChange: (AppLanguage) -> Unit,
    innerContainer: ColumnScope,
) {
    // Read from the composition local, so the chips' selection follows language changes on
    // recomposition.
    val uiLang = localAppLanguage.current
    Text(
        text = t(TrKey.SETTINGS_LANG_LABEL), color = DS.textMuted(isDark),
        style = MaterialTheme.typography.bodySmall,
    )
    Spacer(Modifier.height(10.dp))
    Row(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_RU), isSelected = uiLang == AppLanguage.RU,
            onClick = { onLanguageChange(AppLanguage.RU) }, isDark = isDark,
        )
        SettingsToggleChip(
            text = t(TrKey.SETTINGS_LANG_EN), isSelected = uiLang == AppLanguage.EN,
            onClick = { onLanguageChange(AppLanguage.EN) }, isDark = isDark,
        )
    }
}

/**
 * These setters only update UI state; nothing is persisted until saveDateFormats or
 * resetDateFormats runs.
 */
private fun dateUseSystemChanged(dateUseSystem: MutableState<Boolean>, useSystem: Boolean) {
    dateUseSystem.value = useSystem
}

private fun dateTimePatternChanged(dateTimePattern: MutableState<String>, pattern: String) {
    dateTimePattern.value = pattern
}

private fun datePatternChanged(datePattern: MutableState<String>, pattern: String) {
    datePattern.value = pattern
}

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
    // This is not a composable, so the message is resolved through I18n with the passed language
    // instead of t().
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}

private fun resetDateFormats(
    appLang: AppLanguage,
    dateUseSystem: MutableState<Boolean>,
    dateTimePattern: MutableState<String>,
    datePattern: MutableState<String>,
    dateFormatStatus: MutableState<String>,
) {
    // Reset updates the UI state and persists at once, so no separate save is needed; the stored
    // values match the fields afterwards.
    dateUseSystem.value = false
    dateTimePattern.value = "dd.MM.yyyy HH:mm:ss"
    datePattern.value = "dd.MM.yyyy"
    DateFormatPrefs.setUseSystemFormat(false)
    // Writes the state's value just assigned, so stored and shown patterns stay identical.
    DateFormatPrefs.setDateTimePattern(dateTimePattern.value)
    DateFormatPrefs.setDatePattern(datePattern.value)
    dateFormatStatus.value = I18n.string(appLang, TrKey.SETTINGS_DATE_SAVED)
}
