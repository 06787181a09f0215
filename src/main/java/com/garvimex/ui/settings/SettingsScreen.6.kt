package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.AppBuildInfo
import com.garvimex.TrKey
import com.garvimex.logging.PlatformLogging
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.InfoRow
import com.garvimex.theme.InnerContainer
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SectionTitle

/**
 * The button only sets showLogExportDialog to true; the caller that owns this state decides when
 * the dialog shows and closes.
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
        // The full-width Box with CenterStart keeps the button at the start edge while widthIn
        // caps it at 280dp.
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
private fun AboutInfoRows(isDark: Boolean) {
    // The version text is a fixed literal, while build number and date come from AppBuildInfo, so
    // it does not follow the build values.
    InfoRow(t(TrKey.SETTINGS_ABOUT_VERSION), "Eclerk 2.0", isDark); Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_NUMBER), AppBuildInfo.versionBuild, isDark); Spacer(Modifier.height(8.dp))
    InfoRow(t(TrKey.SETTINGS_ABOUT_BUILD_DATE), AppBuildInfo.buildDate, isDark); Spacer(Modifier.height(8.dp))
    // No spacer follows the last row, so 8dp gaps fall only between rows.
    InfoRow(t(TrKey.SETTINGS_ABOUT_VENDOR), t(TrKey.SETTINGS_VENDOR_GARVIMEX), isDark)
}

@Composable
private fun AppearanceSection(isDark: Boolean) {
    SectionTitle(t(TrKey.SETTINGS_APPEARANCE), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) { AppearanceSectionBody(isDark) }
}

@Composable
private fun UnitsSection(isDark: Boolean) {
    SectionTitle(t(TrKey.SETTINGS_UNITS_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) { UnitsSectionBody(isDark) }
}

/**
 * onLanguageChange is passed through unchanged; this section does not act on the chosen language
 * itself.
 */
@Composable
private fun LanguageSection(isDark: Boolean, onLanguageChange: (String) -> Unit) {
    SectionTitle(t(TrKey.SETTINGS_LANG_SECTION), isDark)
    InnerContainer(isDark, Modifier.fillMaxWidth()) { LanguageSectionBody(isDark, onLanguageChange) }
}
