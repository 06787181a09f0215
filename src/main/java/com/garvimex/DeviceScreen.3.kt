package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_alert_triangle
import org.jetbrains.compose.resources.painterResource

@Composable
private fun HazardBoundHeader(
    title: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    isDark: Boolean,
    enabled: Boolean
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onCheckedChange,
            enabled = enabled,
            isDark = isDark
        )
        // The title is muted when disabled so it matches the checkbox state.
        Text(
            text = title,
            color = if (enabled) DS.textPrimary(isDark) else DS.textMuted(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodyMedium
        )
    }
    // This spacer sits outside the Row, so it adds 8.dp of space in the caller's layout below the
    // header.
    Spacer(Modifier.height(8.dp))
}

@Composable
private fun HazardViolationRow(text: String, isDark: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        Icon(
            painter = painterResource(Res.drawable.ic_alert_triangle),
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = DS.amber500
        )
        Text(
            text = text,
            color = if (isDark) Color(0xFFFCA5A5) else DS.red600,
            style = MaterialTheme.typography.bodySmall
        )
    }
}

/**
 * Writes a per-type value to the lower level fields and zeroes the lower time; ECLERK_M_RHT has a
 * second level field, so both are set.
 */
private fun DeviceConfig.disableHazardLower(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlLo = 0
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlLo = 0x8000
            hazardLvlLo2 = 0x8000
        }
        else -> hazardLvlLo = 7024
    }
    // Runs for every type, after the type-specific level is written.
    hazardTimeLo = 0
}

/**
 * Mirrors disableHazardLower for the upper bound fields and the upper time.
 */
private fun DeviceConfig.disableHazardUpper(type: DeviceType) {
    when (type) {
        DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_P -> hazardLvlHi = 0
        DeviceType.ECLERK_M_RHT -> {
            hazardLvlHi = 0x8000
            hazardLvlHi2 = 0x8000
        }
        else -> hazardLvlHi = 7024
    }
    hazardTimeHi = 0
}

@Composable
private fun hazardMainLabel(type: DeviceType): String = when (type) {
    DeviceType.ECLERK_M_P ->
        loc("Давление, мм рт.ст.", "Pressure, mmHg")
    else -> loc("Температура, °C", "Temperature, °C")
}

/**
 * Defaults are text for editable fields: 700 and 800 for ECLERK_M_P, otherwise -30 and 50.
 */
private fun defaultHazardMainValue(type: DeviceType, lower: Boolean): String =
    if (type == DeviceType.ECLERK_M_P) {
        if (lower) "700" else "800"
    } else {
        if (lower) "-30" else "50"
    }

/**
 * Humidity defaults span the full 0 to 100 range.
 */
private fun defaultHazardRhValue(lower: Boolean): String = if (lower) "0" else "100"

// Accepts a decimal comma; unparsable input yields 0.0
private fun parseHazardDouble(text: String): Double =
    text.trim().replace(',', '.').toDoubleOrNull() ?: 0.0
