/*
 * Shows the journal that AuditLogger exposes as a flow. AuditScreen collects the entries, reverses
 * them for display and draws each one through AuditEntryRow, or shows a muted "empty" text when
 * there are none. A local flag opens a confirmation dialog, and only that dialog's confirm button
 * calls AuditLogger.clear(). The screen draws nothing but what the collected flow emits.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.audit.AuditEntry
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.theme.AppCard
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle

/**
 * The event journal ([AuditLogger]): time, action and details of each entry, newest first, and
 * "clear journal" behind a confirmation.
 */
@Composable
fun AuditScreen() {
    val isDark = LocalThemeIsDark.current.value
    val lang = LocalAppLanguage.current
    // collectAsState recomposes the screen whenever AuditLogger emits a new list.
    val entries by AuditLogger.entries.collectAsState()
    // The logger keeps the oldest entry first.
    val newestFirst = remember(entries) { entries.asReversed() }
    // The header button only sets this flag, so clearing always needs a second, confirming click.
    var showClearDialog by remember { mutableStateOf(false) }

    AppCard(isDark, Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            SectionTitle(t(TrKey.NAV_AUDIT), isDark)
            // The weighted spacer pushes the clear button to the right edge of the header row.
            Spacer(Modifier.weight(1f))
            DangerButton(t(TrKey.AUDIT_CLEAR_LOG), { showClearDialog = true }, isDark)
        }
        AppDivider(isDark, Modifier.padding(vertical = 8.dp))
        if (newestFirst.isEmpty()) {
            Text(loc("Журнал пуст", "The log is empty"), Modifier.padding(vertical = 16.dp), color = DS.textMuted(isDark))
        } else {
            // weight(1f) gives the list the card's height left under the header, so long journals
            // scroll inside the card.
            LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
                // Each row gets the language read from LocalAppLanguage, so switching the language
                // re-titles every action.
                items(newestFirst) { entry -> AuditEntryRow(entry, lang, isDark) }
            }
        }
    }

    if (showClearDialog) {
        AlertDialog(
            onDismissRequest = { showClearDialog = false },
            containerColor = DS.surface(isDark),
            titleContentColor = DS.textPrimary(isDark),
            textContentColor = DS.textMuted(isDark),
            title = { Text(t(TrKey.AUDIT_CLEAR_TITLE)) },
            text = { Text(t(TrKey.AUDIT_CLEAR_TEXT)) },
            confirmButton = {
                DangerButton(t(TrKey.AUDIT_CLEAR_CONFIRM), {
                    // Confirming closes the dialog and clears the journal; dismissing or
                    // cancelling only closes it and keeps the entries.
                    showClearDialog = false
                    AuditLogger.clear()
                }, isDark)
            },
            dismissButton = {
                SecondaryButton(t(TrKey.SETTINGS_CANCEL), { showClearDialog = false }, isDark)
            },
        )
    }
}

/** One journal line: time, the action's title in [lang], details. */
@Composable
private fun AuditEntryRow(entry: AuditEntry, lang: AppLanguage, isDark: Boolean) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The fixed widths of 160 dp and 200 dp line up the time and action columns across rows,
        // and the details take the remaining width.
        Text(
            dateTimeString(entry.time),
            Modifier.width(160.dp),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(
            entry.action.title(lang),
            Modifier.width(200.dp),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            entry.details,
            Modifier.weight(1f),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
    }
    // A divider follows every row, the last one included.
    AppDivider(isDark)
}
