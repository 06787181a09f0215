package com.garvimex

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvimex.theme.DS

/**
 * Told when the connected logger has latched a hazard threshold violation. [summary] is the
 * analyzer's brief of the last session and may be empty; "open report" is disabled while [busy].
 */
@Composable
fun HazardLatchAlertDialog(
    isDark: Boolean,
    summary: String,
    busy: Boolean,
    onDismiss: () -> Unit,
    onOpenReport: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        containerColor = DS.surface(isDark),
        titleContentColor = DS.textPrimary(isDark),
        textContentColor = DS.textMuted(isDark),
        title = { Text(loc("Зафиксировано нарушение порога", "Threshold violation latched")) },
        text = {
            Text(
                summary.ifBlank {
                    loc(
                        "Прибор зафиксировал выход за порог опасности.",
                        "The device has latched a hazard threshold violation.",
                    )
                }
            )
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text(loc("Закрыть", "Close"))
            }
        },
        confirmButton = {
            Button(
                onClick = onOpenReport,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = DS.red600, contentColor = Color.White),
            ) {
                Text(loc("Открыть отчёт", "Open report"))
            }
        },
    )
}
