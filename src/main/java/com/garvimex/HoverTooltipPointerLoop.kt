/*
 * Drives a hover tooltip from pointer events: entering shows it, moving updates its local
 * position, and leaving hides it.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType

internal suspend fun AwaitPointerEventScope.hoverTooltipPointerLoop(
    showTip: MutableState<Boolean>,
    tipLocal: MutableState<Offset>,
) {
    // This loop never returns on its own; it stops only when the surrounding pointer-input
    // coroutine is cancelled.
    while (true) {
        // The Initial pass sees events before descendants, and nothing is consumed, so children
        // still receive them.
        val event = awaitPointerEvent(pass = PointerEventPass.Initial)
        when (event.type) {
            // The entry point places the tooltip, so it does not show at the previous position.
            PointerEventType.Enter -> {
                showTip.value = true
                tipLocal.value = event.changes.first().position
            }
            PointerEventType.Exit -> showTip.value = false
            // Only the first pointer change's position is used.
            PointerEventType.Move -> tipLocal.value = event.changes.first().position
        }
    }
}
