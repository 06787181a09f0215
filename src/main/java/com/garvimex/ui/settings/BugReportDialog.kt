/*
 * Shows the bug report dialog and hands log export off to LogExportDialog. The caller owns visible
 * and receives every close request through onDismiss, so the dialog never hides itself. Two
 * remembered flags hold the only local state. copied switches the e-mail button label after a
 * clipboard write that finishes in a coroutine. showLogExport drives the export dialog composed
 * after this one, which leaves this dialog open beneath it. All text comes from I18n in the given
 * lang, except the export button label, which its slot reads through t.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipEntry
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.AppBuildInfo
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton
import java.awt.datatransfer.StringSelection
import kotlinx.coroutines.launch

/**
 * "Report a problem", opened from the sidebar: how to send a report, the vendor's contacts with a
 * copy button for the e-mail address, the program version, and the export of the encrypted log
 * archive, which goes through [LogExportDialog] under its own file name and save-dialog title.
 * The opt-in covers the desktop ClipEntry built from an AWT StringSelection.
 */
@OptIn(ExperimentalComposeUiApi::class)
@Composable
fun BugReportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    lang: AppLanguage,
) {
    // As in LogExportDialog, returning before the remember calls resets the state on every reopen.
    if (!visible) return
    // This is set only after the clipboard write returns. Nothing resets it while the dialog stays
    // open, so the label keeps saying "copied" until the dialog is closed and reopened.
    var copied by remember { mutableStateOf(false) }
    // This is true from the export button click until LogExportDialog calls its onDismiss, and
    // this dialog stays composed the whole time.
    var showLogExport by remember { mutableStateOf(false) }
    val clipboard = LocalClipboard.current
    // setClipEntry suspends, so the click launches it in this scope. The scope is cancelled when
    // the dialog leaves composition, and a write cancelled that way never sets copied.
    val scope = rememberCoroutineScope()
    // This one string serves the intro text, the shown address and the copied value, so what the
    // user reads is what gets copied.
    val email = I18n.string(lang, TrKey.BUG_REPORT_CONTACT_EMAIL)
    Dialog(onDismissRequest = onDismiss) {
        // Clipping before the background keeps the content inside the same 16 dp rounded shape
        // that is painted and bordered.
        Column(
            modifier = Modifier
                .widthIn(min = 340.dp, max = 440.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(DS.surface(isDark), RoundedCornerShape(16.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(
                text = I18n.string(lang, TrKey.BUG_REPORT_TITLE),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = I18n.string(lang, TrKey.BUG_REPORT_INTRO, email),
                color = DS.textSub(isDark),
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 18.sp,
            )
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    text = I18n.string(lang, TrKey.BUG_REPORT_CONTACT_ORG),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                Text(
                    text = I18n.string(lang, TrKey.BUG_REPORT_CONTACT_WEB),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.bodySmall,
                )
                // The address takes weight 1, so it fills the space left after the copy button's
                // own width and the button stays at the end of the row.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Text(
                        text = email,
                        color = DS.blue600,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // The label turns to "copied" once the address is on the clipboard.
                    SecondaryButton(
                        text = I18n.string(lang, if (copied) TrKey.BUG_REPORT_COPIED else TrKey.BUG_REPORT_COPY_EMAIL),
                        onClick = {
                            scope.launch {
                                // The AWT StringSelection carries the text as a desktop clip
                                // entry. If this call throws, the next line does not run and
                                // copied stays false.
                                clipboard.setClipEntry(ClipEntry(StringSelection(email)))
                                copied = true
                            }
                        },
                        isDark = isDark,
                    )
                }
            }
            // The version string is passed as a format argument of the localized line, the same
            // way the e-mail is passed into the intro.
            Text(
                text = I18n.string(lang, TrKey.BUG_REPORT_VERSION_LINE, AppBuildInfo.versionBuild),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = I18n.string(lang, TrKey.BUG_REPORT_PRIVACY_HINT),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall,
                lineHeight = 16.sp,
            )
            // Both buttons take weight 1 and split the row equally. The OK button is fixed at 44
            // dp, while the export button only has a 44 dp minimum, so its label of up to two
            // lines can make it taller.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                SecondaryButton(
                    text = I18n.string(lang, TrKey.COMMON_OK),
                    onClick = onDismiss,
                    isDark = isDark,
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                )
                // This only opens the export dialog. This dialog remains open, and OK is still the
                // way to close it.
                Button(
                    onClick = { showLogExport = true },
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DS.blue600,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .heightIn(min = 44.dp),
                    content = BugReportDialogSlots.exportBugReportButtonText,
                )
            }
        }
    }
    // Composed after this dialog, so the export dialog opens on top of it.
    LogExportDialog(
        visible = showLogExport,
        onDismiss = { showLogExport = false },
        isDark = isDark,
        appLang = lang,
        zipNamePrefix = "eclerk-bugreport",
        saveDialogTitleKey = TrKey.BUG_REPORT_LOG_SAVE_TITLE,
    )
}
