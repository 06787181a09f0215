package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast

/**
 * Accepts a comma as the decimal separator, so "1,5" and "1.5" give the same value.
 */
private fun parseHazardSeconds(text: String): Int {
    // Пустое или нечисловое поле считаем нулём.
    val value = text.trim().replace(',', '.').toDoubleOrNull() ?: return 0
    // Rounds to the nearest whole second, so "2,5" becomes 3, and negative input such as "-4" is
    // clamped to 0.
    return value.roundToInt().coerceAtLeast(0)
}

// The badge picks its colours and label from the device status, then draws a dot and the label in a row.
@Composable
private fun StatusBadge(status: DeviceStatus, isDark: Boolean) {
    // Any status other than ON, OFF or WAIT gets the OFF colours with an "Unknown" label.
    val (bg, fg, label) = when (status) {
        // The green tint is stronger in dark theme (0.2 alpha against 0.1).
        DeviceStatus.ON -> Triple(
            DS.green600.copy(alpha = if (isDark) 0.2f else 0.1f), DS.green600, status.localizedTitle()
        )
        DeviceStatus.OFF -> Triple(
            DS.borderLight, DS.textMutedLight, status.localizedTitle()
        )
        DeviceStatus.WAIT -> Triple(
            DS.amber500.copy(alpha = 0.15f), DS.amber500, status.localizedTitle()
        )
        else -> Triple(DS.borderLight, DS.textMutedLight, loc("Неизвестно", "Unknown"))
    }
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(20.dp))
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot shares the label's foreground colour.
        Box(modifier = Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(
            label,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
            color = fg
        )
    }
}
