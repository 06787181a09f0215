package com.garvimex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import androidx.compose.ui.window.PopupProperties
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource

@Composable
private fun HoverTooltipHelpIcon(tooltip: String, isDark: Boolean) {
    var showTip by remember { mutableStateOf(false) }
    var tipLocal by remember { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current

    Box(contentAlignment = Alignment.TopStart) {
        Box(
            modifier = Modifier.size(22.dp).pointerInput(Unit) {
                awaitPointerEventScope {
                    while (true) {
                        val event = awaitPointerEvent()
                        when (event.type) {
                            PointerEventType.Enter -> {
                                showTip = true
                                event.changes.first().position.let { p -> tipLocal = p }
                            }
                            PointerEventType.Exit -> showTip = false
                            PointerEventType.Move -> event.changes.first().position.let { p -> tipLocal = p }
                        }
                    }
                }
            },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                painter = painterResource(Res.drawable.ic_help),
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = DS.textMuted(isDark),
            )
        }
        if (showTip) {
            // Place the popup slightly below and to the right of the pointer
            val shiftX = with(density) { 10.dp.roundToPx() }
            val shiftY = with(density) { 8.dp.roundToPx() }
            // The popup offset is measured from the outer Box's top-left, which is also the hover
            // box's origin because that box is aligned TopStart. At density 2, a pointer at (5.4,
            // 3.0) gives (5 + 20, 3 + 16) = (25, 19).
            val x = tipLocal.x.roundToInt() + shiftX
            val y = tipLocal.y.roundToInt() + shiftY
            Popup(
                alignment = Alignment.TopStart,
                offset = IntOffset(x, y),
                onDismissRequest = { showTip = false },
                properties = PopupProperties(focusable = false, dismissOnClickOutside = false),
            ) {
                TooltipBody(isDark = isDark, tooltip = tooltip)
            }
        }
    }
}
