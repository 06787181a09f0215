package com.garvimex

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.sp
import com.garvimex.theme.DS

// This part of the chart settings panel holds the drawing code for the chevron and stepper icons,
// plus the small state readers and setting callbacks used by the help, channel and field sections.

private fun DrawScope.drawExpandChevron(expanded: Boolean, tint: Color) {
    val w = size.width
    val h = size.height
    val p = Path()
    // Expanded draws a downward triangle and collapsed a right-pointing one. Points are fractions
    // of the canvas, so a 20×20 box puts the expanded tip at (10, 14.4).
    if (expanded) {
        p.moveTo(w * 0.2f, h * 0.35f)
        p.lineTo(w * 0.8f, h * 0.35f)
        p.lineTo(w * 0.5f, h * 0.72f)
    } else {
        p.moveTo(w * 0.35f, h * 0.2f)
        p.lineTo(w * 0.35f, h * 0.8f)
        p.lineTo(w * 0.72f, h * 0.5f)
    }
    p.close()
    drawPath(p, tint)
}

private fun DrawScope.drawStepperIcon(strokeColor: Color, vertical: Boolean) {
    val w = size.width
    val h = size.height
    // The horizontal bar is always drawn, so vertical = false gives a minus and true adds the
    // upright to make a plus. The 2.2 px stroke does not scale with size.
    drawLine(strokeColor, Offset(w * 0.2f, h * 0.5f), Offset(w * 0.8f, h * 0.5f), strokeWidth = 2.2f)
    if (vertical) {
        drawLine(strokeColor, Offset(w * 0.5f, h * 0.2f), Offset(w * 0.5f, h * 0.8f), strokeWidth = 2.2f)
    }
}

private fun getHelpOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setHelpOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getExpandedSection(state: MutableState<Int?>): Int? = state.value

private fun setExpandedSection(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun toggleHelpSection(index: Int, expandedSectionState: MutableState<Int?>) {
    // Only one index is held, so opening a section closes the previous one, and tapping the open
    // one closes all.
    expandedSectionState.value = if (expandedSectionState.value == index) null else index
}

private fun isStepperHovered(state: State<Boolean>): Boolean = state.value

private fun isHeaderHovered(state: State<Boolean>): Boolean = state.value

private fun ChannelChartSettings.setVisible(value: Boolean) {
    visible = value
}

private fun ChannelChartSettings.setThresholdsOn(value: Boolean) {
    thresholdsOn = value
}

private fun ChannelChartSettings.setThreshMinText(value: String) {
    threshMinText = value
}

private fun ChannelChartSettings.setThreshMaxText(value: String) {
    threshMaxText = value
}

private fun ChannelChartSettings.setThresholdsFitYScale(value: Boolean, chart: ChartState) {
    thresholdsFitYScale = value
    // The flag is written first so autoZoom runs after the change is in place.
    chart.autoZoom()
}

// One accordion item per section; a divider follows every item but the last.
@Composable
private fun helpSectionsContent(
    sections: List<Pair<String, List<String>>>,
    isDark: Boolean,
    helpExpandedSection: MutableState<Int?>
) {
    sections.forEachIndexed { i, (title, bullets) ->
        HelpAccordionItem(
            isDark,
            title,
            getExpandedSection(helpExpandedSection) == i,
            remember(i) { { toggleHelpSection(i, helpExpandedSection) } },
            i < sections.lastIndex,
            bullets = bullets
        )
    }
}

@Composable
private fun dsCompactLabel(text: String, isDark: Boolean) {
    Text(text, color = DS.textMuted(isDark), fontSize = 9.sp)
}

@Composable
private fun dsCompactPlaceholder(text: String, isDark: Boolean) {
    Text(text, color = DS.textMuted(isDark).copy(alpha = 0.5f), fontSize = 10.sp)
}
