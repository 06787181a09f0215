package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS

// A small plus-or-minus stepper button whose colours follow the theme, the hover state and the enabled flag.
@Composable
private fun StepperIconButton(
    isDark: Boolean,
    isPlus: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Remembered so the same source feeds both hoverable and the collected hover state across
    // recompositions.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // Disabled is checked first so a disabled button never shows hover colours, even while the
    // pointer is over it.
    val bg = when {
        !enabled -> if (isDark) Color(0xFF3F3F46) else Color(0xFFF3F4F6)
        hovered && isDark -> DS.blue600.copy(alpha = 0.24f)
        hovered && !isDark -> DS.blue600.copy(alpha = 0.14f)
        else -> DS.surface(isDark)
    }
    val border = when {
        !enabled -> DS.border(isDark).copy(alpha = 0.5f)
        hovered -> DS.blue600.copy(alpha = 0.55f)
        else -> DS.border(isDark)
    }
    val icon = when {
        !enabled -> DS.textMuted(isDark).copy(alpha = 0.45f)
        hovered -> DS.blue600
        else -> DS.textMuted(isDark)
    }

    // Clipping before clickable keeps the press indication inside the rounded 8dp corners, and
    // hover tracking is attached only when enabled.
    Box(
        modifier = modifier
            .height(30.dp)
            .clip(RoundedCornerShape(8.dp))
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, border, RoundedCornerShape(8.dp))
            .then(if (enabled) Modifier.hoverable(interaction) else Modifier)
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The icon is drawn in a fixed 14dp square centred in the 30dp-high button.
        Canvas(Modifier.size(14.dp)) {
            drawStepperIcon(icon, isPlus, this)
        }
    }
}
