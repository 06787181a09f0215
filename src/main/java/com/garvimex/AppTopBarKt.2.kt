package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.hid.DeviceManager
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_speed
import norvonix.common.generated.resources.ic_thermostat
import norvonix.common.generated.resources.ic_water_drop
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.painterResource

@Composable
private fun LiveChip(name: String, unit: String, value: String, type: DeviceChannel.Type, isDark: Boolean) {
    // Any other channel type falls back to the chart icon in grey.
    val (icon, iconTint) = when (type) {
        DeviceChannel.Type.TEMPERATURE -> painterResource(Res.drawable.ic_thermostat) to Color(0xFFEF4444)
        DeviceChannel.Type.WETNESS -> painterResource(Res.drawable.ic_water_drop) to Color(0xFF3B82F6)
        // Both pressure units share one icon and colour.
        DeviceChannel.Type.PRESSURE, DeviceChannel.Type.PRESSURE_KGF -> painterResource(Res.drawable.ic_speed) to Color(0xFF8B5CF6)
        else -> painterResource(Res.drawable.ic_nav_chart) to Color(0xFF6B7280)
    }
    Row(
        modifier = Modifier
            .background(
                if (isDark) Color(0xFF27272A) else Color(0xFFF9FAFB),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // The content description is null because the channel name is shown as text beside the
        // icon.
        Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            Text(name, Modifier, if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280), style = MaterialTheme.typography.labelSmall)
            Text(
                text = "$value $unit",
                Modifier, if (isDark) Color.White else Color(0xFF111827), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * An instant at or before the epoch counts as unset and shows a dash, e.g. Instant.EPOCH gives
 * "—".
 */
private fun fmtFull(i: Instant) = if (i.epochSecond <= 0L) "—" else dateTimeString(i)

// Closes the switcher; while online monitoring runs, a switch to another path waits for confirmation.
private fun onUsbPathSelected(
    path: String,
    uiScope: CoroutineScope,
    usbSwitcherExpanded: MutableState<Boolean>,
    activeUsbHidPath: State<String>,
    onlineMonitoringActive: State<Boolean>,
    usbSwitchPendingPath: MutableState<String?>,
    usbSwitchOnlineConfirmOpen: MutableState<Boolean>,
    manager: DeviceManager
) {
    usbSwitcherExpanded.value = false
    // Closing happens before this check, so picking the already active path still dismisses the
    // menu and changes nothing else.
    if (path == activeUsbHidPath.value) return
    if (onlineMonitoringActive.value) {
        // The target is stored before the dialog opens, so the confirmation step knows which path
        // to switch to.
        usbSwitchPendingPath.value = path
        usbSwitchOnlineConfirmOpen.value = true
    } else {
        // With no monitoring running, the switch starts at once in uiScope and this function
        // returns without waiting for it.
        uiScope.launch { usbPathSwitch(manager, path) }
    }
}
