package com.garvimex

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.garvimex.device.localizedTitle
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS

/**
 * Asked when a logger is connected while not OFF: keep it as it is and read its sessions, or save
 * the current session safely and switch it OFF. Both answers are disabled while [busy]; an
 * outside click answers nothing, so the prompt stays until one is chosen.
 */
@Composable
fun LegacyNonOffDecisionDialog(
    isDark: Boolean,
    decision: DeviceManager.LegacyNonOffDecision,
    busy: Boolean,
    onKeep: () -> Unit,
    onSaveAndSwitchOff: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = {},
        containerColor = DS.surface(isDark),
        titleContentColor = DS.textPrimary(isDark),
        textContentColor = DS.textMuted(isDark),
        title = { Text(loc("Прибор не выключен", "Device is not OFF")) },
        text = {
            Text(
                loc(
                    "Прибор «${decision.deviceName}» подключён в состоянии «${localizedTitle(decision.status)}». " +
                        "Можно оставить его как есть и прочитать сессии, или сохранить текущую сессию и перевести прибор в OFF.",
                    "Device \"${decision.deviceName}\" is connected with status \"${localizedTitle(decision.status)}\". " +
                        "You can keep it as it is and read its sessions, or save the current session and switch the device OFF.",
                )
            )
        },
        dismissButton = {
            TextButton(onClick = onKeep, enabled = !busy) {
                Text(loc("Оставить как есть", "Keep as is"))
            }
        },
        confirmButton = {
            Button(
                onClick = onSaveAndSwitchOff,
                enabled = !busy,
                colors = ButtonDefaults.buttonColors(containerColor = DS.blue600, contentColor = Color.White),
            ) {
                Text(loc("Сохранить и выключить", "Save and switch off"))
            }
        },
    )
}
