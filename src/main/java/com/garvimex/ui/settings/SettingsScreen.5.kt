package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// This part of the settings screen shows the device time block: the device time
// label and value, and the buttons that read the time from the device and sync it from the PC.
@Composable
private fun ColumnScope.DeviceTimeSection(
    isDark: Boolean,
    deviceTimeLabel: String,
    manager: DeviceManager,
) {
    // SpaceBetween puts the label column at the left edge and the buttons at the right.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Text(t(TrKey.SETTINGS_TIME_DEVICE), color = DS.textMuted(isDark),
                style = MaterialTheme.typography.labelSmall)
            // The monospace font gives every digit the same width, so the value does not shift
            // sideways as the time changes.
            Text(
                deviceTimeLabel,
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // remember(manager) keeps the same click lambda across recompositions and rebuilds it
            // only when the manager instance changes, so the button is not handed a new callback
            // on every redraw.
            SecondaryButton(t(TrKey.SETTINGS_TIME_READ), onClick = remember(manager) { { manager.getDeviceTime(true) } }, isDark = isDark)
            PrimaryButton(t(TrKey.SETTINGS_TIME_SYNC_PC), onClick = remember(manager) { { manager.setDeviceTime() } })
        }
    }
}
