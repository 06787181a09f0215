package com.garvimex

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceStatus
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

/**
 * Confirmation shown before thresholds are written, because writing clears old sessions on the
 * device.
 */
@Composable
private fun WriteHazardThresholdsConfirmDialog(
    isDark: Boolean,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Back or an outside tap calls onDismiss, the same as Cancel.
    androidx.compose.ui.window.Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .widthIn(min = 400.dp, max = 480.dp)
                .background(DS.surface(isDark), RoundedCornerShape(16.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
                .padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            Text(
                loc("Записать пороги?", "Write thresholds?"),
                style = MaterialTheme.typography.titleMedium,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.SemiBold,
            )
            // This dialog only asks for confirmation. Any write or erase is up to onConfirm.
            Text(
                loc(
                    "Старые сессии на приборе будут удалены. Продолжить?",
                    "Old sessions on the device will be erased. Continue?",
                ),
                style = MaterialTheme.typography.bodyMedium,
                color = DS.textSub(isDark),
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Both buttons use weight(1f), so they split the row width evenly.
                SecondaryButton(
                    label = loc("Отмена", "Cancel"),
                    onClick = onDismiss,
                    isDark = isDark,
                    modifier = Modifier.weight(1f),
                )
                PrimaryButton(
                    label = loc("Записать", "Write"),
                    onClick = onConfirm,
                    modifier = Modifier.weight(1f),
                )
            }
        }
    }
}

/**
 * Compact status chip showing a dot, a label and a dropdown arrow. It reports clicks only while
 * enabled.
 */
@Composable
private fun StatusSelectorBadge(
    status: DeviceStatus,
    isDark: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // This `when` has no else branch, so every DeviceStatus must be listed or it will not compile.
    val (bg, border, textCol) = when (status) {
        DeviceStatus.RECORDING -> Triple(RecBg, RecBorder, DS.RecordingColor)
        DeviceStatus.CONFIRMED -> Triple(
            if (isDark) Color(0xFF0D2340) else Color(0xFFEEF7F5),
            DS.AccentBorder,
            DS.Accent
        )
        DeviceStatus.INITIALIZED -> Triple(
            if (isDark) Color(0xFF2A2510) else Color(0xFFFBF8ED),
            if (isDark) Color(0xFF5A4D20) else Color(0xFFE8D9A0),
            DS.WarnText
        )
        DeviceStatus.NOT_INITIALIZED -> Triple(
            DS.CardBgInset(isDark), DS.HairlineLight, DS.TextTertiary
        )
    }
    // CONFIRMED falls into else, so its dot is tertiary grey even though its text uses the accent
    // colour.
    val dotColor = when (status) {
        DeviceStatus.RECORDING -> DS.RecordingColor
        DeviceStatus.INITIALIZED -> DS.WarnText
        else -> DS.TextTertiary
    }
    // This same source is passed to clickable below, so hover is tracked on the badge itself. With
    // indication = null there is no ripple, so the hover colours are the only pointer feedback.
    val interactionSource = remember { MutableInteractionSource() }
    val hovered by interactionSource.collectIsHoveredAsState()
    // When disabled, the target stays at the status colour, so hovering has no visible effect.
    // Both colours animate over 180 ms.
    val bgAnimated by animateColorAsState(
        targetValue = when {
            !enabled -> bg
            hovered -> if (isDark) Color(0xFF263038) else Color(0xFFE2E8EE)
            else -> bg
        },
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "status_selector_bg",
    )
    val borderAnimated by animateColorAsState(
        targetValue = when {
            !enabled -> border
            hovered -> if (isDark) Color(0xFF8499A8) else Color(0xFF9AA8B6)
            else -> border
        },
        animationSpec = tween(180, easing = FastOutSlowInEasing),
        label = "status_selector_border",
    )
    Row(
        modifier = Modifier
            .background(bgAnimated, RoundedCornerShape(DS.br))
            .border(1.dp, borderAnimated, RoundedCornerShape(DS.br))
            .clickable(
                enabled = enabled,
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick
            )
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        Box(modifier = Modifier.size(5.dp).background(dotColor, CircleShape))
        Text(
            status.label, style = MaterialTheme.typography.labelSmall,
            color = textCol
        )
        // Only the arrow dims (to 45% alpha) when disabled. The label keeps its full colour.
        Icon(
            AppIcons.KeyboardArrowDown, null, Modifier.size(8.dp),
            tint = if (enabled) textCol else textCol.copy(alpha = 0.45f),
        )
    }
}
