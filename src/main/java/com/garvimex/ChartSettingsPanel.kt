package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.LocalThemeIsDark

/** Панель настроек графика. */

private const val CHART_GRID_LINES_MIN = 3
/**
 * Grid line counts are clamped inclusively to 3..14 by both stepper callbacks and button
 * enablement.
 */
private const val CHART_GRID_LINES_MAX = 14

/**
 * These sp bounds apply to both the axis digits and the cursor tooltip text.
 */
private const val CHART_AXIS_TEXT_MIN = 9
private const val CHART_AXIS_TEXT_MAX = 18

/**
 * This panel edits the given ChartState in place. Only the expand flags are held locally.
 */
@Composable
fun ChartSettingsPanel(
    state: ChartState,
    modifier: Modifier = Modifier,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // Plain remember keeps these flags only while the panel stays in composition. They reset to
    // collapsed when it is recomposed from scratch.
    var readabilityExpanded by remember { mutableStateOf(false) }
    var gridExpanded by remember { mutableStateOf(false) }
    // Expansion is keyed by list position, not by channel identity. If channels are removed or
    // reordered, an open block stays open at the same index. Indices never toggled read as
    // collapsed through the false default below.
    val channelSettingsExpanded = remember { mutableStateMapOf<Int, Boolean>() }

    Box(modifier = modifier.background(DS.surface(isDark))) {
        // The extra 52dp bottom padding lets the last rows scroll clear of the help icon. The icon
        // is drawn over this column at the bottom end of the Box.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(12.dp)
                .padding(bottom = 52.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Заголовок
            Text(
                loc("Настройки", "Settings"),
                color = DS.textPrimary(isDark),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            AppDivider(isDark)

            // === Курсор ===
            Row(
                modifier = Modifier
                    .background(DS.container(isDark), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The checkbox writes straight into the shared ChartState, so the change applies
                // at once with no confirm step.
                DsCheckbox(checked = state.showCursor, onCheckedChange = { state.showCursor = it }, modifier = Modifier.size(20.dp), isDark = isDark)
                Spacer(Modifier.width(8.dp))
                Text(loc("Курсор", "Cursor"), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
            }

            // === Привязка к точке ===
            Row(
                modifier = Modifier
                    .background(DS.container(isDark), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DsCheckbox(
                    checked = state.cursorSnapToPoint,
                    onCheckedChange = { state.cursorSnapToPoint = it },
                    modifier = Modifier.size(20.dp),
                    isDark = isDark
                )
                Spacer(Modifier.width(8.dp))
                Text(loc("Примагничивать к точке", "Snap cursor to point"), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
            }

            // === Аппроксимация ===
            Row(
                modifier = Modifier
                    .background(DS.container(isDark), RoundedCornerShape(6.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                DsCheckbox(checked = state.smoothCurves, onCheckedChange = { state.smoothCurves = it }, modifier = Modifier.size(20.dp), isDark = isDark)
                Spacer(Modifier.width(8.dp))
                Text(
                    loc("Аппроксимация графиков", "Curve smoothing"),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // === Каналы ===
            state.channelSettings.forEachIndexed { index, settings ->
                val isChannelSettingsExpanded = channelSettingsExpanded[index] ?: false
                // The toggle lambda captures the flag read in this composition and writes its
                // negation. A recomposition follows each write, so the next click sees the new
                // value.
                ChannelSettingsBlock(
                    index = index,
                    settings = settings,
                    state = state,
                    isDark = isDark,
                    isExpanded = isChannelSettingsExpanded,
                    onToggleExpand = { channelSettingsExpanded[index] = !isChannelSettingsExpanded }
                )
            }

            // === Читаемость шкал (семантически: цифры осей и подсказка курсора) ===
            AppDivider(isDark)
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark), RoundedCornerShape(8.dp))
                    .padding(0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // This header keeps its own hover source, so hovering one section header never
                // highlights the other. The grid header below uses the same colour pair, which
                // keeps both headers alike.
                val readabilityInteractionSource = remember { MutableInteractionSource() }
                val isReadabilityHovered by readabilityInteractionSource.collectIsHoveredAsState()
                val neutralBtnBg = if (isDark) Color(0xFF52525B) else Color(0xFFF3F4F6)
                val neutralBtnHoverBg = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
                // The clip comes before the background and clickable, so the press ripple stays
                // inside the rounded shape. Padding follows clickable, so the whole 44dp-minimum
                // row reacts to clicks, not just the text.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isReadabilityHovered) neutralBtnHoverBg else neutralBtnBg, RoundedCornerShape(6.dp))
                        .hoverable(readabilityInteractionSource)
                        .clickable { readabilityExpanded = !readabilityExpanded }
                        .defaultMinSize(minHeight = 44.dp)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        loc("Читаемость шкал", "Chart readability"),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    ExpandChevron(expanded = readabilityExpanded, tint = DS.textMuted(isDark), modifier = Modifier.size(16.dp))
                }
                // Collapsed content is not composed at all. The steppers' remembered interaction
                // sources are dropped on collapse and recreated on expand.
                if (readabilityExpanded) {
                    Column(
                        modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 10.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The stepper shows and compares the truncated Int, but steps the Float by
                        // 1f, so a fractional size keeps its fraction. For example, 12.7 shows as
                        // 12, and plus gives 13.7. A stored 20f shows 20, and minus yields 19f,
                        // which coerceIn clamps to 18f.
                        ReadabilityStepperRow(
                            isDark = isDark,
                            title = loc("Размер цифр осей", "Axis font size"),
                            value = state.axisTextSizeSp.toInt(),
                            min = CHART_AXIS_TEXT_MIN,
                            max = CHART_AXIS_TEXT_MAX,
                            onMinus = {
                                state.axisTextSizeSp =
                                    (state.axisTextSizeSp - 1f).coerceIn(CHART_AXIS_TEXT_MIN.toFloat(), CHART_AXIS_TEXT_MAX.toFloat())
                            },
                            onPlus = {
                                state.axisTextSizeSp =
                                    (state.axisTextSizeSp + 1f).coerceIn(CHART_AXIS_TEXT_MIN.toFloat(), CHART_AXIS_TEXT_MAX.toFloat())
                            }
                        )
                        // The cursor tooltip reuses the axis text limits, so both sizes stay
                        // within 9..18 sp.
                        ReadabilityStepperRow(
                            isDark = isDark,
                            title = loc("Размер подсказки курсора", "Cursor tooltip size"),
                            value = state.cursorTextSizeSp.toInt(),
                            min = CHART_AXIS_TEXT_MIN,
                            max = CHART_AXIS_TEXT_MAX,
                            onMinus = {
                                state.cursorTextSizeSp =
                                    (state.cursorTextSizeSp - 1f).coerceIn(CHART_AXIS_TEXT_MIN.toFloat(), CHART_AXIS_TEXT_MAX.toFloat())
                            },
                            onPlus = {
                                state.cursorTextSizeSp =
                                    (state.cursorTextSizeSp + 1f).coerceIn(CHART_AXIS_TEXT_MIN.toFloat(), CHART_AXIS_TEXT_MAX.toFloat())
                            }
                        )
                    }
                }
            }

            // === Сетка графика ===
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark), RoundedCornerShape(8.dp))
                    .padding(0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                val gridInteractionSource = remember { MutableInteractionSource() }
                val isGridHovered by gridInteractionSource.collectIsHoveredAsState()
                val neutralBtnBg = if (isDark) Color(0xFF52525B) else Color(0xFFF3F4F6)
                val neutralBtnHoverBg = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(if (isGridHovered) neutralBtnHoverBg else neutralBtnBg, RoundedCornerShape(6.dp))
                        .hoverable(gridInteractionSource)
                        .clickable { gridExpanded = !gridExpanded }
                        .defaultMinSize(minHeight = 44.dp)
                        .padding(horizontal = 10.dp, vertical = 10.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        loc("Сетка графика", "Chart grid"),
                        color = DS.textPrimary(isDark),
                        style = MaterialTheme.typography.labelSmall,
                        fontWeight = FontWeight.SemiBold
                    )
                    ExpandChevron(expanded = gridExpanded, tint = DS.textMuted(isDark), modifier = Modifier.size(16.dp))
                }
                if (gridExpanded) {
                    Column(
                        modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 10.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Grid counts are Ints, so unlike the text sizes they step exactly by one
                        // with no fractional part.
                        ReadabilityStepperRow(
                            isDark = isDark,
                            title = loc("Линий по времени (X)", "Grid lines on time axis (X)"),
                            value = state.xGridLines,
                            min = CHART_GRID_LINES_MIN,
                            max = CHART_GRID_LINES_MAX,
                            onMinus = { state.xGridLines = (state.xGridLines - 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                            onPlus = { state.xGridLines = (state.xGridLines + 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                        )
                        ReadabilityStepperRow(
                            isDark = isDark,
                            title = loc("Линий по значениям (Y)", "Grid lines on value axis (Y)"),
                            value = state.yGridLines,
                            min = CHART_GRID_LINES_MIN,
                            max = CHART_GRID_LINES_MAX,
                            onMinus = { state.yGridLines = (state.yGridLines - 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                            onPlus = { state.yGridLines = (state.yGridLines + 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                        )
                    }
                }
            }
        }

        // The help icon is drawn last in the Box, so it sits above the scrolling column at the
        // bottom end.
        ChartHelpIcon(
            isDark = isDark,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
        )
    }
}

/**
 * This is a labelled minus/value/plus stepper. It only reports clicks through onMinus and onPlus.
 * Callers own the value and must clamp it themselves, because this row only disables a button at
 * the bound.
 */
@Composable
private fun ReadabilityStepperRow(
    isDark: Boolean,
    title: String,
    value: Int,
    min: Int,
    max: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    val containerBg = DS.container(isDark)
    val containerHoverBg = DS.containerHover(isDark)
    val btnBorder = DS.divider(isDark)
    val btnFg = DS.textPrimary(isDark)

    // Each button has its own source, passed to both hoverable and IconButton. Hover colour and
    // press feedback therefore come from one source per button.
    val interactionSourceMinus = remember { MutableInteractionSource() }
    val interactionSourcePlus = remember { MutableInteractionSource() }
    val isHoverMinus by interactionSourceMinus.collectIsHoveredAsState()
    val isHoverPlus by interactionSourcePlus.collectIsHoveredAsState()

    val btnSize = 28.dp
    val fieldHeight = 32.dp
    val corner = 6.dp

    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The fixed 120dp title width lines up the steppers across rows. The weighted spacer then
        // pushes the controls to the end.
        Text(title, color = DS.textPrimary(isDark), style = MaterialTheme.typography.labelSmall, modifier = Modifier.width(120.dp))
        Spacer(Modifier.weight(1f))
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.defaultMinSize(minHeight = fieldHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The enabled flag blocks clicks at the bound, and the caller's coerceIn clamps again.
            // Either one alone keeps the value inside min..max for in-range input.
            IconButton(
                modifier = Modifier
                    .size(btnSize)
                    .clip(RoundedCornerShape(corner))
                    .background(if (isHoverMinus) containerHoverBg else containerBg, RoundedCornerShape(corner))
                    .border(1.dp, btnBorder, RoundedCornerShape(corner))
                    .hoverable(interactionSourceMinus),
                onClick = onMinus,
                enabled = value > min,
                interactionSource = interactionSourceMinus
            ) {
                Text("\u25cf", color = btnFg)
            }
            // The fixed 30dp width keeps the buttons from shifting when the value gains a digit,
            // for example going from 9 to 10.
            Text(value.toString(), color = DS.textPrimary(isDark), textAlign = TextAlign.Center, modifier = Modifier.width(30.dp))
            IconButton(
                modifier = Modifier
                    .size(btnSize)
                    .clip(RoundedCornerShape(corner))
                    .background(if (isHoverPlus) containerHoverBg else containerBg, RoundedCornerShape(corner))
                    .border(1.dp, btnBorder, RoundedCornerShape(corner))
                    .hoverable(interactionSourcePlus),
                onClick = onPlus,
                enabled = value < max,
                interactionSource = interactionSourcePlus
            ) {
                // Only the plus glyph changes colour, switching to grey once value reaches max.
                // The minus glyph always uses btnFg.
                val tint = if (value < max) { if (isDark) Color(0xFF58B368) else Color(0xFF369A0D) } else Color(0xFF5A5D63)
                Text("\u25cf", color = tint)
            }
        }
    }
}
