package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
private fun DeviceRecordingBadge(label: String, isDark: Boolean) {
    // The amber is translucent over the theme surface, so dark mode gets a stronger alpha (0.2
    // against 0.14) to stay visible. Text and dot use the same amber, fully opaque.
    val bg = Color(0xFFD97706).copy(alpha = if (isDark) 0.2f else 0.14f)
    val fg = Color(0xFFD97706)
    // A 999.dp corner radius is larger than half of any badge height, so the background always
    // draws as a pill.
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(
            text = label,
            color = fg,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Бейдж статуса связи.
 * - online: сервер подключён, зелёный бейдж
 * - offline from ECL: синий бейдж (данные из файла)
 * - offline default: серый бейдж
 */
@Composable
private fun OnlineBadge(
    connected: Boolean,
    offlineFromEcl: Boolean,
    isDark: Boolean,
) {
    // Branch order matters: connected is checked first, so it wins when offlineFromEcl is also
    // true. The fg, dot and label blocks below use the same order and must stay in step.
    val bg = when {
        // The green is translucent, so one colour serves both themes.
        connected -> Color(0xFF16A34A).copy(alpha = 0.12f)
        offlineFromEcl -> if (isDark) Color(0xFF1E3A5F).copy(alpha = 0.50f) else Color(0xFFDBEAFE)
        else -> if (isDark) Color(0xFF3F3F46) else Color(0xFFF3F4F6)
    }
    val fg = when {
        connected -> Color(0xFF16A34A)
        offlineFromEcl -> if (isDark) Color(0xFF93C5FD) else Color(0xFF2563EB)
        else -> if (isDark) Color(0xFF6B7280) else Color(0xFF9CA3AF)
    }
    // The dot is coloured separately from the text, so in the connected state it is a brighter
    // green than the label.
    val dot = when {
        connected -> Color(0xFF22C55E)
        offlineFromEcl -> if (isDark) Color(0xFF60A5FA) else Color(0xFF2563EB)
        else -> Color(0xFF9CA3AF)
    }
    val label = when {
        connected -> t(TrKey.TOPBAR_STATUS_ONLINE)
        offlineFromEcl -> t(TrKey.TOPBAR_STATUS_FROM_FILE)
        else -> t(TrKey.TOPBAR_STATUS_OFFLINE)
    }
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(
            text = label,
            color = fg,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}
