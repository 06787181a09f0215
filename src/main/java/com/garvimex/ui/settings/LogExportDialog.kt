/*
 * Shows a modal dialog that exports the app's log files as a zip to a location the user picks,
 * passing a password read beforehand. Pressing confirm starts a coroutine that reads the password
 * on the IO dispatcher, stops with a message if that fails, and proposes a timestamped file name
 * in the save picker. It then runs the export on IO, logs the outcome, optionally writes an audit
 * entry, and shows a green or red feedback line. The remembered `busy` and `feedback` values are
 * shared by the buttons, the dismiss handler and the coroutine.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LogExportPasswordOutcome
import com.garvimex.logging.PlatformLogging
import com.garvimex.logging.readLogExportZipPassword
import com.garvimex.pickSaveReportFile
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton

import java.time.Instant

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * `zipNamePrefix` starts the proposed file name, `saveDialogTitleKey` titles the save picker, and
 * a null `auditOnSuccess` means a successful export writes no audit entry.
 */
@Composable
fun LogExportDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    isDark: Boolean,
    appLang: AppLanguage,
    zipNamePrefix: String = "eclerk-logs",
    saveDialogTitleKey: TrKey = TrKey.SETTINGS_LOG_EXPORT_SAVE_DIALOG_TITLE,
    auditOnSuccess: AuditAction? = null,
) {
    // Returning before any `remember` call means that while the dialog is hidden its state leaves
    // composition, so reopening it starts with `busy` false and no feedback.
    if (!visible) return
    // While true, the confirm button is disabled and both cancel and outside dismissal do nothing.
    var busy by remember { mutableStateOf(false) }
    // An empty string means no feedback line is drawn.
    var feedback by remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()
    // Dismissal is ignored while an export is running.
    val dismissRequest = remember(onDismiss) {
        { if (!busy) onDismiss() }
    }
    Dialog(onDismissRequest = dismissRequest) {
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
                text = t(TrKey.SETTINGS_LOG_EXPORT_TITLE),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = t(TrKey.SETTINGS_LOG_EXPORT_CHOOSE_PATH),
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall,
                lineHeight = 18.sp,
            )
            if (feedback.isNotBlank()) {
                Text(
                    text = feedback,
                    style = MaterialTheme.typography.labelSmall,
                    color = if (feedback.startsWith(t(TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX))) {
                        DS.green600
                    } else {
                        DS.red600
                    },
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Same guard as `dismissRequest`, so cancel cannot close the dialog mid-export.
                val cancelClick = remember(onDismiss) {
                    { if (!busy) onDismiss() }
                }
                SecondaryButton(
                    text = t(TrKey.SETTINGS_CANCEL),
                    onClick = cancelClick,
                    isDark = isDark,
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                )
                // The keys rebuild the handler when the language, title key, prefix or audit
                // action change, so each click uses current values.
                val confirmClick = remember(appLang, saveDialogTitleKey, scope, zipNamePrefix, auditOnSuccess) {
                    {
                        // All messages are resolved in `appLang` on the click, before the
                        // coroutine starts.
                        val prepareFailed = I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_PREPARE_FAILED)
                        val unavailableMsg = I18n.string(appLang, TrKey.SETTINGS_DIAG_EXPORT_UNAVAILABLE)
                        val saveDialogTitle = I18n.string(appLang, saveDialogTitleKey)
                        val doneMsg = I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX)
                        val exportFail = I18n.string(appLang, TrKey.SETTINGS_LOG_EXPORT_FAILED)
                        scope.launch {
                            busy = true
                            // Clears any previous result so a stale message is not shown during a
                            // new attempt.
                            feedback = ""

                            // The password read runs off the main thread, and its outcome decides
                            // whether the export can go on.
                            val pwOutcome = withContext(Dispatchers.IO) { readLogExportZipPassword() }
                            // Each non-Ok outcome resets `busy`, sets a message and ends the
                            // coroutine: an unsupported platform gets the unavailable text, and a
                            // missing file, too-short secret or read failure gets the
                            // prepare-failed text.
                            val password = when (pwOutcome) {
                                is LogExportPasswordOutcome.Ok -> pwOutcome.password
                                LogExportPasswordOutcome.UnsupportedPlatform -> {
                                    busy = false
                                    feedback = unavailableMsg
                                    return@launch
                                }
                                LogExportPasswordOutcome.MissingFile,
                                LogExportPasswordOutcome.SecretTooShort,
                                LogExportPasswordOutcome.ReadFailed,
                                -> {
                                    busy = false
                                    feedback = prepareFailed
                                    return@launch
                                }
                            }

                            // `Instant.toString()` gives an ISO-8601 UTC time such as
                            // `10:15:30.123Z`, which becomes `10-15-30-123Z`, so the name holds no
                            // colons or dots inside the timestamp.
                            val stamp = Instant.now().toString().replace(':', '-').replace('.', '-')
                            // With the default prefix this gives `eclerk-logs-<stamp>.zip`.
                            val defaultName = "$zipNamePrefix-$stamp.zip"
                            val target = pickSaveReportFile(defaultName, "zip", saveDialogTitle)
                            // A null target means the user closed the picker, so `busy` is reset
                            // and no feedback is set.
                            if (target == null) {
                                busy = false
                                return@launch
                            }
                            // The export returns a `Result`, so a failure arrives as a value
                            // rather than as a thrown exception here.
                            val result = withContext(Dispatchers.IO) {
                                PlatformLogging.exportLogsZip(target, password) }
                            // `busy` is cleared before the outcome is reported, so the buttons
                            // work again whether the export succeeded or failed.
                            busy = false
                            val err = result.exceptionOrNull()
                            if (err == null) {
                                // Only the file name is logged, not the full target path.
                                AppLogger.info("Diagnostics", "Log export OK: ${target.name}")
                                if (auditOnSuccess != null) {
                                    AuditLogger.log(auditOnSuccess, target.name)
                                }
                                // Starting with `doneMsg` is what makes the feedback line green.
                                feedback = "$doneMsg${target.name}"
                            } else {
                                // The exception goes to the app log, while the user sees only the
                                // generic failure text.
                                AppLogger.warn("Diagnostics", "Log export failed: ${err.message}", err)
                                feedback = exportFail
                            }
                        }
                        // The handler ends with `Unit` instead of the `Job` from `launch`, so it
                        // fits the `() -> Unit` click type.
                        Unit
                    }
                }
                Button(
                    onClick = confirmClick,
                    enabled = !busy,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DS.blue600,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier
                        .weight(1f)
                        .height(44.dp),
                    content = LogExportDialogSlots.logExportButtonText,
                )
            }
        }
    }
}
