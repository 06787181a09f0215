package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope

@Composable
private fun ExpandChevron(expanded: Boolean, tint: Color, modifier: Modifier = Modifier) {
    // Keyed on expanded and tint, so Canvas gets the same lambda until either changes.
    val draw: DrawScope.() -> Unit = remember(expanded, tint) { { expandChevronDraw(expanded, tint) } }
    Canvas(modifier, onDraw = draw)
}
