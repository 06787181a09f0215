package com.garvimex

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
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

/**
 * Status selector badge: a pill that shows a device status with its colours
 * and a hover state, clickable while enabled.
 */
@Composable
private fun StatusSelectorBadge(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit
) {
    // Any status other than ON, OFF or WAIT falls to the else branch and gets a fixed "Unknown"
    // label.
    val (bg, fg, label) = when (status) {
        DeviceStatus.ON  -> Triple(
            DS.green600.copy(alpha = if (isDark) 0.20f else 0.10f),
            DS.green600,
            localizedTitle(status)
        )
        DeviceStatus.OFF -> Triple(
            DS.borderLight,
            DS.textMutedLight,
            localizedTitle(status)
        )
        DeviceStatus.WAIT -> Triple(
            DS.amber500.copy(alpha = 0.15f),
            DS.amber500,
            localizedTitle(status)
        )
        else -> Triple(DS.borderLight, DS.textMutedLight, loc("Неизвестно", "Unknown"))
    }
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    val bgAnimated by animateColorAsState(
        when {
            // The enabled check comes first, so a hover state left over from before disabling
            // never tints a disabled badge.
            !enabled -> bg
            // The hover fill is the foreground colour at 0.24 alpha in dark mode and 0.16 in light
            // mode.
            hovered -> fg.copy(alpha = if (isDark) 0.24f else 0.16f)
            else -> bg
        },
        label = "status_badge_bg"
    )
    val borderAnimated by animateColorAsState(
        when {
            // The border stays 1.dp wide and only turns transparent, so the pill keeps the same
            // size when enabled changes.
            !enabled -> Color.Transparent
            hovered -> fg.copy(alpha = 0.42f)
            else -> fg.copy(alpha = 0.22f)
        },
        label = "status_badge_border"
    )

    // Clipping comes before clickable, so the click ripple stays inside the rounded pill.
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bgAnimated, RoundedCornerShape(20.dp))
            .border(1.dp, borderAnimated, RoundedCornerShape(20.dp))
            .then(
                if (enabled) {
                    // Hover events reach the shared interaction source only through this modifier,
                    // which drives both animated colours.
                    Modifier
                        .hoverable(interactionSource = interaction)
                        .clickable(onClick = onClick)
                } else {
                    Modifier
                }
            )
            .padding(horizontal = 10.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(label, color = fg, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        // The trailing glyph shows whether the badge is clickable.
        Text(if (enabled) "▾" else "•", color = fg.copy(alpha = if (enabled) 0.85f else 0.5f), fontSize = 11.sp)
    }
}
