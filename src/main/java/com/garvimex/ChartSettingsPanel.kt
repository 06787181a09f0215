/*
 * Builds the chart settings side panel, whose controls write straight into the shared ChartState
 * and into each channel's ChannelChartSettings, so the chart sees a change the next time it reads
 * those fields. Which sections are open is kept only in remembered Compose state inside the panel,
 * and it resets when the panel leaves composition. Numeric settings go through
 * ReadabilityStepperRow, whose minus and plus callbacks clamp to the constants at the top and
 * whose buttons disable at the bounds. Each channel gets a collapsible block with colour,
 * visibility, thresholds and min/avg/max over the visible window. A help icon in the corner opens
 * a modal accordion of usage notes.
 */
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
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.garvimex.device.isChannelNA
import kotlin.collections.getOrNull
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.TextButton
import androidx.compose.ui.window.Dialog

/** Панель настроек графика. */

private const val CHART_GRID_LINES_MIN = 3
/**
 * Both grid-line steppers, for X and Y, share this inclusive range. Their callbacks coerce into
 * it, and their buttons disable when the shown value reaches either end, so a count of 3 cannot go
 * lower and 14 cannot go higher.
 */
private const val CHART_GRID_LINES_MAX = 14

/**
 * Inclusive sp range shared by the axis-number size and the cursor tooltip size. ChartState stores
 * these as Float while the stepper compares Int, so the bounds are converted with toFloat before
 * each clamp.
 */
private const val CHART_AXIS_TEXT_MIN = 9
private const val CHART_AXIS_TEXT_MAX = 18

/**
 * Root composable of the panel. It reads every setting from state on each recomposition and writes
 * back from the control callbacks, so it holds no copy of the settings itself. isDark defaults to
 * the theme local and is passed down to every child, which picks its colours from it.
 */
@Composable
fun ChartSettingsPanel(
    state: ChartState,
    modifier: Modifier = Modifier,
    isDark: Boolean = LocalThemeIsDark.current.value
) {
    // Open/closed flags for the two collapsible sections. Both start collapsed and are held by
    // remember, so they survive recomposition but reset when the panel leaves composition.
    var readabilityExpanded by remember { mutableStateOf(false) }
    var gridExpanded by remember { mutableStateOf(false) }
    // Per-channel expansion, keyed by the channel's position in state.channelSettings. A position
    // with no entry reads as collapsed, and an entry is written only on its first toggle. Because
    // this is a state map, any write recomposes the loop that reads it.
    val channelSettingsExpanded = remember { mutableStateMapOf<Int, Boolean>() }

    // The Box lets the help icon sit over the scrolling column. The column is emitted first, so
    // the icon draws on top of it.
    Box(modifier = modifier.background(DS.surface(isDark))) {
        // The extra 52dp of bottom padding lets the last rows scroll above the help icon. The icon
        // takes 25dp plus 10dp padding on each side (45dp) at the bottom-right corner.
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
                // The checkbox writes straight to state.showCursor. The help text below ties this
                // flag to whether hovering shows channel values and time.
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
                // Per the help rows, when this is on the cursor locks to the nearest data point;
                // when off, it follows the pointer smoothly.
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
                // Only flips state.smoothCurves here; how curves are smoothed is decided where the
                // chart reads the flag.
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
                // Passes the block its current expansion and a toggle that writes the negated
                // value for this index. The lambda captures isChannelSettingsExpanded from this
                // composition, and that value stays current because any map write recomposes this
                // loop.
                ChannelSettingsBlock(
                    channelIdx = index,
                    settings = settings,
                    state = state,
                    isDark = isDark,
                    expanded = isChannelSettingsExpanded,
                    onToggleExpanded = { channelSettingsExpanded[index] = !isChannelSettingsExpanded }
                )
            }

            // === Читаемость шкал (семантически: цифры осей и подсказка курсора) ===
            AppDivider(isDark)
            // Readability section: a hoverable header that toggles readabilityExpanded and, while
            // open, two steppers for text sizes.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DS.container(isDark), RoundedCornerShape(8.dp))
                    .padding(0.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The hoverable modifier on the header feeds this interaction source.
                // collectIsHoveredAsState turns it into a Boolean that triggers recomposition and
                // picks the header background.
                val readabilityInteractionSource = remember { MutableInteractionSource() }
                val isReadabilityHovered by readabilityInteractionSource.collectIsHoveredAsState()
                // Neutral and hovered header fills, chosen by theme. The grid section and every
                // channel block repeat the same pair, so all collapsible headers look alike.
                val neutralBtnBg = if (isDark) Color(0xFF52525B) else Color(0xFFF3F4F6)
                val neutralBtnHoverBg = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
                // clip comes before background and clickable, so the hover fill and the click
                // ripple both stay inside the rounded corners. defaultMinSize keeps the header at
                // least 44dp tall.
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
                    // The chevron points right when collapsed and down when expanded;
                    // drawExpandChevron draws it.
                    ExpandChevron(expanded = readabilityExpanded, tint = DS.textMuted(isDark), modifier = Modifier.size(16.dp))
                }
                // The steppers are composed only while the section is open. Nothing of theirs is
                // kept while collapsed, since their values live in state.
                if (readabilityExpanded) {
                    Column(
                        modifier = Modifier.padding(start = 10.dp, top = 2.dp, end = 10.dp, bottom = 10.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The shown value is the Float truncated with toInt, while the callbacks
                        // step the Float by 1 and clamp. For example, 12f shows 12 and plus makes
                        // it 13f; at 18f, plus is disabled, and even if called it would clamp back
                        // to 18f.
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
                        // Same range and stepping as the axis size, applied to
                        // state.cursorTextSizeSp, the text size of the cursor tooltip.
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
                // The grid section mirrors the readability section, with its own interaction
                // source, hover colours and gridExpanded flag.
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
                        // X grid lines step in whole units within 3..14. For example, at 3 the
                        // minus button is disabled because value > min is false, and a minus call
                        // would clamp back to 3.
                        ReadabilityStepperRow(
                            isDark = isDark,
                            title = loc("Линий по времени (X)", "Grid lines on time axis (X)"),
                            value = state.xGridLines,
                            min = CHART_GRID_LINES_MIN,
                            max = CHART_GRID_LINES_MAX,
                            onMinus = { state.xGridLines = (state.xGridLines - 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                            onPlus = { state.xGridLines = (state.xGridLines + 1).coerceIn(CHART_GRID_LINES_MIN, CHART_GRID_LINES_MAX) },
                        )
                        // Y grid lines use the same range and stepping, independent of the X
                        // count.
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

        // Aligned to the Box's bottom-end corner with 10dp padding. It sits outside the scroll
        // column, so it stays in place while the settings scroll.
        ChartHelpIcon(
            isDark = isDark,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(10.dp)
        )
    }
}

@Composable
private fun ExpandChevron(expanded: Boolean, tint: Color, modifier: Modifier = Modifier) {
    // Remembered on expanded and tint, so Canvas gets the same draw lambda across recompositions.
    // A new one is made only when the shape or colour changes.
    val draw: DrawScope.() -> Unit = remember(expanded, tint) { { drawExpandChevron(expanded, tint) } }
    Canvas(modifier, onDraw = draw)
}

// ==================== Components ====================
// ReadabilityStepperRow — labelled value with minus and plus stepper buttons.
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
    // A "title: value" label sits above a row of minus button, centred value box and plus button,
    // so the value appears twice.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "$title: $value",
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // Minus is enabled only while value is above min, so it cannot be clicked at the lower
            // bound. The clamp in onMinus still holds the bound for any call that does reach it.
            StepperIconButton(
                isDark = isDark,
                isPlus = false,
                onClick = onMinus,
                enabled = value > min,
                modifier = Modifier.width(40.dp),
            )
            // weight(1f) gives the value box all the width left after the two fixed 40dp buttons
            // and the two 8dp gaps.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp)
                    .background(DS.surface(isDark), RoundedCornerShape(8.dp))
                    .border(1.dp, DS.border(isDark), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = value.toString(),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Plus is enabled only while value is below max; for example, with max 14 and value 14
            // it is disabled.
            StepperIconButton(
                isDark = isDark,
                isPlus = true,
                onClick = onPlus,
                enabled = value < max,
                modifier = Modifier.width(40.dp),
            )
        }
    }
}

// A small plus-or-minus stepper button whose colours follow the theme, the hover state and the enabled flag.
@Composable
private fun StepperIconButton(
    isDark: Boolean,
    isPlus: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Each button keeps its own interaction source, so hovering one stepper button does not
    // highlight the other.
    val interaction = remember { MutableInteractionSource() }
    val hovered by interaction.collectIsHoveredAsState()
    // The when is checked top-down, so disabled wins over hovered and a disabled button always
    // gets the muted fill. The hover tint uses a higher blue alpha in dark theme (0.24) than in
    // light (0.14).
    val bg = when {
        !enabled -> if (isDark) Color(0xFF3F3F46) else Color(0xFFF3F4F6)
        hovered && isDark -> DS.blue600.copy(alpha = 0.24f)
        hovered && !isDark -> DS.blue600.copy(alpha = 0.14f)
        else -> DS.surface(isDark)
    }
    // The border follows the same order: disabled halves the normal border's alpha, and hover uses
    // the blue at 0.55 alpha.
    val border = when {
        !enabled -> DS.border(isDark).copy(alpha = 0.5f)
        hovered -> DS.blue600.copy(alpha = 0.55f)
        else -> DS.border(isDark)
    }
    // Icon colour: disabled is the muted colour at 0.45 alpha, hovered is full blue, and otherwise
    // it is the muted colour.
    val icon = when {
        !enabled -> DS.textMuted(isDark).copy(alpha = 0.45f)
        hovered -> DS.blue600
        else -> DS.textMuted(isDark)
    }

    // hoverable is attached only when enabled, and clickable receives the enabled flag, so a
    // disabled button neither picks up hover nor reacts to clicks.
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
        // A 14dp canvas centred in the 30dp-high box. isPlus decides whether the vertical stroke
        // is added to the minus bar.
        Canvas(Modifier.size(14.dp)) {
            drawStepperIcon(icon, isPlus)
        }
    }
}

// Help icon for the chart; a click opens a dialog with collapsible help sections.
@Composable
private fun ChartHelpIcon(isDark: Boolean, modifier: Modifier = Modifier) {
    // helpOpen shows or hides the dialog. expandedSection holds the index of the one open help
    // section, or null when all are closed, so at most one section is open at a time.
    var helpOpen by remember { mutableStateOf(false) }
    var expandedSection by remember { mutableStateOf<Int?>(null) }
    Box(modifier = modifier) {
        // The whole 25dp icon is clickable. A click only sets helpOpen, and the dialog below is
        // composed on the next recomposition.
        Icon(
            painter = painterResource(Res.drawable.ic_help),
            contentDescription = loc("Справка по графикам", "Chart help"),
            modifier = Modifier.size(25.dp).clickable {
                helpOpen = true
            },
            tint = DS.blue600
        )
    }
    // The hint and section texts are built only while the dialog is open, each through loc with a
    // Russian and an English string.
    if (helpOpen) {
        val accordionHint = loc(
            "Нажмите на заголовок, чтобы показать или скрыть текст.",
            "Tap a heading to show or hide its text."
        )
        // Each pair is a section heading and its list of lines. List order fixes each section's
        // index, which is the value expandedSection stores.
        val sections = listOf(
            loc("Навигация (мышь)", "Navigation (mouse)") to listOf(
                loc("Колёсико мыши — масштабирование по X и по Y.", "Mouse wheel — zoom on X and Y."),
                loc("Shift + колёсико — только X.", "Shift + wheel — X only."),
                loc("Alt + колёсико — только Y.", "Alt + wheel — Y only."),
                loc("Зажмите ЛКМ и тяните влево/вправо — панорамирование по времени (ось X).", "Hold left mouse button and drag left/right to pan on time (X axis)."),
                loc("Если включён «Курсор», при наведении показываются значения каналов и время.", "If \"Cursor\" is enabled, hover shows channel values and time."),
                loc("«Примагничивать к точке» фиксирует курсор на ближайшей точке; если выключено — курсор двигается плавно.", "\"Snap cursor to point\" locks cursor to nearest data point; if disabled, cursor moves smoothly.")
            ),
            loc("Кнопки сверху", "Top buttons") to listOf(
                loc("«Авто» — вернуть масштаб к данным и сбросить ручной зум.", "\"Auto\" restores fit to data and resets manual zoom."),
                loc("«Сохранить PNG» — экспорт текущего вида графика в изображение.", "\"Save PNG\" exports current chart view as image."),
                loc("«Сессии» — выбрать, какие сессии загрузить с прибора (ускоряет работу при большом объёме).", "\"Sessions\" lets you choose sessions to load from device (faster for large data)."),
                loc("«Обновить» — перечитать выбранные сессии с прибора.", "\"Refresh\" rereads selected sessions from device.")
            ),
            loc("Режимы отображения", "Display modes") to listOf(
                loc("«Общий» — все выбранные каналы на одном графике (2 оси: слева и справа).", "\"Combined\" shows all selected channels on one chart (2 axes: left and right)."),
                loc("«Раздельно» — отдельный график на каждый канал.", "\"Split\" shows separate chart for each channel."),
                loc("В «Раздельно» область графиков прокручивается по вертикали, чтобы каждый график оставался читаемым.", "In \"Split\" mode the chart area is vertically scrollable so each chart remains readable."),
                loc("«Синхр. колесо мыши» (в режиме «Раздельно») — синхронизирует зум/пан между всеми графиками.", "\"Sync mouse wheel\" (in \"Split\" mode) synchronizes zoom/pan across charts.")
            ),
            loc("Настройки справа", "Right-side settings") to listOf(
                loc("Блоки каналов (T / RH / P) и служебные блоки можно сворачивать/разворачивать.", "Channel blocks (T / RH / P) and service blocks are collapsible."),
                loc("Цветной кружок — смена цвета линии.", "Color dot changes line color."),
                loc("Переключатель справа от названия — показать/скрыть канал.", "Switch next to channel name shows/hides channel."),
                loc("«Пороги нарушений» — включить нижний/верхний порог; точки перехода подсвечиваются.", "\"Violation thresholds\" enables lower/upper limits; crossing points are highlighted."),
                loc("«Учитывать пороги в масштабе Y» — шкала подстраивается под пороги; если выкл., масштаб только по данным (линии порогов могут быть за краем).", "\"Include thresholds in Y scale\" — axis fits limits; off — data-only scale (threshold lines may be off-screen)."),
                loc("Блок «Сетка графика» задаёт плотность линий сетки: отдельно по времени (X) и по значениям (Y).", "\"Chart grid\" block controls grid density separately for time (X) and values (Y)."),
                loc("Блок «Читаемость шкал» управляет размером цифр осей и подсказки курсора.", "\"Chart readability\" block controls axis number size and cursor tooltip size."),
                loc("Строка «мин / ср / макс» показывает статистику по текущему видимому окну графика.", "The min / avg / max row shows statistics for the current visible chart window.")
            ),
            loc("Полезно знать", "Good to know") to listOf(
                loc("Если график «потерялся», нажмите «Авто» — вернётся к нормальному виду.", "If chart view is lost, press \"Auto\" to restore normal view."),
                loc("При большом числе точек используется прореживание для ускорения отрисовки (на значения это не влияет).", "With many points, downsampling is used for faster rendering (values are not affected)."),
                loc("В общем режиме для дополнительного канала (например, давления) справа показываются отдельные значения шкалы.", "In combined mode an additional channel (e.g., pressure) has its own values shown on the right side.")
            )
        )
        // Closing also resets expandedSection to null, so the next opening shows every section
        // collapsed.
        HelpDialogFrame(
            isDark = isDark,
            title = loc("Справка по графикам", "Chart help"),
            onClose = {
                helpOpen = false
                expandedSection = null
            },
            hint = accordionHint
        ) {
            Column {
                // Each section renders as a clickable column holding its heading, plus its rows
                // only when its index equals expandedSection.
                sections.forEachIndexed { index, (title, rows) ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Transparent)
                            .clickable {
                                // Tapping the open heading closes it; tapping another opens that
                                // one and closes the previous. For example, with section 1 open,
                                // tapping 1 sets null and tapping 3 sets 3.
                                expandedSection = if (expandedSection == index) null else index
                            }
                            .padding(vertical = 10.dp)
                    ) {
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = if (isDark) DS.darkTextPrimary else DS.lightTextPrimary
                            )
                        )
                        if (expandedSection == index) {
                            rows.forEach { item ->
                                Text(item, modifier = Modifier.padding(top = 6.dp), color = if (isDark) DS.darkTextPrimary else DS.lightTextPrimary)
                            }
                        }
                    }
                    // Dividers go only between sections, never after the last, so five sections
                    // get four dividers.
                    if (index < sections.lastIndex) {
                        HorizontalDivider(color = if (isDark) DS.darkBorder else DS.lightBorder)
                    }
                }
            }
        }
    }
}

/**
 * One collapsible block per channel. The header always shows a colour swatch, the name with its
 * unit, a visibility switch and a chevron. The body appears only when expanded and holds the
 * threshold controls and min/avg/max for the visible range. Edits go straight into settings,
 * except the Y-scale option, which also rezooms the chart.
 */
@Composable
private fun ChannelSettingsBlock(
    channelIdx: Int,
    settings: ChannelChartSettings,
    state: ChartState,
    isDark: Boolean,
    expanded: Boolean,
    onToggleExpanded: () -> Unit
) {
    // Hover over the header row picks between the two header fills.
    val headerInteraction = remember { MutableInteractionSource() }
    val headerHovered by headerInteraction.collectIsHoveredAsState()
    val neutralBtnBg = if (isDark) Color(0xFF52525B) else Color(0xFFF3F4F6)
    val neutralBtnHoverBg = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
    Column(
        Modifier.fillMaxWidth()
            .background(DS.container(isDark), RoundedCornerShape(8.dp))
            .padding(0.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The whole header toggles expansion through onToggleExpanded, which the panel maps to
        // this channel's entry in its expansion map.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (headerHovered) neutralBtnHoverBg else neutralBtnBg, RoundedCornerShape(8.dp))
                .hoverable(headerInteraction)
                .clickable(onClick = onToggleExpanded)
                .defaultMinSize(minHeight = 46.dp)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the swatch cycles to the next preset color
            Box(
                Modifier.size(14.dp).clip(CircleShape).background(settings.color)
                    .border(1.dp, Color(0x33000000), CircleShape)
                    .clickable { val idx = CHART_PRESET_COLORS.indexOf(settings.color); settings.color = CHART_PRESET_COLORS[(idx + 1) % CHART_PRESET_COLORS.size] }
            )
            // The unit label comes from state for this channel index and the current
            // LocalAppLanguage value, so it recomposes when the language changes.
            val unitLabel = state.chartDisplayUnit(channelIdx, LocalAppLanguage.current)
            Text(settings.plotChannelName + " (" + unitLabel + ")", Modifier.weight(1f),
                color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            // The switch writes settings.visible directly. As the inner click target, it handles
            // its own taps instead of the surrounding clickable header.
            Switch(settings.visible, { settings.visible = it }, Modifier.height(20.dp).widthIn(min = 34.dp), colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = DS.blue600, uncheckedThumbColor = DS.textMuted(isDark), uncheckedTrackColor = DS.border(isDark)))
            ExpandChevron(expanded, DS.textMuted(isDark), Modifier.size(16.dp))
        }
        // The body is composed only while expanded, so the statistics below are computed only for
        // open blocks.
        if (expanded) {
            Column(
                Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            // While thresholds are on, the row gets a blue tint at 0.08 alpha and the label turns
            // blue and semibold.
            Row(
                Modifier
                    .background(if (settings.thresholdsOn) DS.blue600.copy(alpha = 0.08f) else DS.surface(isDark), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DsCheckbox(
                    settings.thresholdsOn,
                    { settings.thresholdsOn = it },
                    Modifier.size(18.dp),
                    isDark = isDark
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    loc("Пороги нарушений", "Violation thresholds"),
                    color = if (settings.thresholdsOn) DS.blue600 else DS.textMuted(isDark),
                    fontWeight = if (settings.thresholdsOn) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // The threshold inputs and the Y-scale option appear only while thresholds are on.
            // Their values stay in settings when thresholds are switched off and reappear when
            // switched back on.
            if (settings.thresholdsOn) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Bound to the raw text in settings.threshMinText: whatever is typed is stored
                    // as typed, and "—" is shown as the placeholder.
                    DsCompactField(
                        settings.threshMinText,
                        { settings.threshMinText = it },
                        loc("нижний", "low"),
                        "—",
                        isDark,
                        DS.blue600,
                        Modifier.weight(1f)
                    )
                    // Same field for the upper threshold. It leaves accentColor out and so takes
                    // the default, the same blue passed explicitly for the lower one.
                    DsCompactField(
                        settings.threshMaxText,
                        { settings.threshMaxText = it },
                        loc("верхний", "high"),
                        "—",
                        isDark,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    Modifier.padding(start = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Uses setThresholdsFitYScale rather than a plain assignment, so toggling the
                    // option also reruns the chart's auto zoom.
                    DsCheckbox(
                        settings.thresholdsFitYScale,
                        { settings.setThresholdsFitYScale(it, state) },
                        Modifier.size(18.dp),
                        isDark = isDark
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        loc("Учитывать пороги в масштабе Y", "Include thresholds in Y scale"),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Min / avg / max over the currently visible range
            val vals = state.channels.getOrNull(channelIdx)
            // Stats need a value list for this index. getOrNull gives null when channelSettings
            // has more entries than channels; then, as for an empty list, no stats row is shown.
            if (vals != null && vals.isNotEmpty()) {
                // viewEndIdx is treated as inclusive: one is added for an exclusive end, capped at
                // the list size. For example, view 10..19 over 15 values gives slice 10 until 15,
                // which is five values.
                val si = state.viewStartIdx()
                val ei = (state.viewEndIdx() + 1).coerceAtMost(vals.size)
                // If the visible window is empty, or starts at or past the end of the data, no
                // stats row is drawn.
                if (si < ei) {
                    val slice = vals.slice(si until ei)
                    val devType = state.data.deviceType
                    // NaN, infinite and sensor-absent samples are dropped before min/max, so one bad
                    // sample cannot turn the stats into NaN, infinity or the N/A code.
                    val finite = slice.filter { it.isFinite() && !isChannelNA(it, devType) }
                    // With no usable values, min and max both show 0.0 formatted for the channel,
                    // while the average shows "n/a".
                    val mn = finite.minOrNull() ?: 0.0
                    val mx = finite.maxOrNull() ?: 0.0
                    // The average leaves out the same values as min and max.
                    val validForAvg = finite.filter { !isChannelNA(it, devType) }
                    // The average of the filtered values goes through the same channel formatter
                    // as min and max. For example, 20.0, 21.0 and 22.5 average to 21.1666…, which
                    // is then formatted as that channel's values are.
                    val avStr = if (validForAvg.isEmpty()) "n/a"
                        else state.formatChartChannelValue(channelIdx, validForAvg.average())
                    // The row uses the channel colour at 0.08 alpha as its background and the full
                    // colour for the labels, so the stats read as belonging to this channel.
                    Row(
                        Modifier.fillMaxWidth()
                            .background(settings.color.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // SpaceBetween places min, avg and max at the left, centre and right of
                        // the row.
                        StatLabel(t(TrKey.COMMON_MIN), state.formatChartChannelValue(channelIdx, mn), settings.color)
                        StatLabel(t(TrKey.COMMON_AVG), avStr, settings.color)
                        StatLabel(t(TrKey.COMMON_MAX), state.formatChartChannelValue(channelIdx, mx), settings.color)
                    }
                }
            }
            }
        }
    }
}

/**
 * Two-line stat cell: a small caption at 70% alpha over the value in the full colour. Both sizes
 * are fixed in sp and do not follow the readability steppers.
 */
@Composable
private fun StatLabel(label: String, value: String, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(label, color = color.copy(alpha = 0.7f), fontSize = 8.sp)
        Text(value, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * Compact single-line outlined field used for the threshold inputs. accentColor drives the cursor,
 * the focused border and the focused label; unfocused parts take the theme's border and muted
 * colours.
 */
@Composable
private fun DsCompactField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isDark: Boolean,
    accentColor: Color = DS.blue600,
    modifier: Modifier = Modifier,
) {
    val textCol = DS.textPrimary(isDark)
    // Typed text goes straight to onChange with no filtering, and the field shows value as given,
    // so the caller owns the text state. The 58dp minimum height leaves room for the floating
    // label.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.defaultMinSize(minHeight = 58.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(
            color = textCol,
            fontSize = 12.sp
        ),
        label = {
            Text(
                label,
                color = DS.textMuted(isDark),
                fontSize = 10.sp
            )
        },
        placeholder = {
            Text(
                placeholder,
                color = DS.textMuted(isDark).copy(alpha = 0.45f),
                fontSize = 9.sp,
                lineHeight = 12.sp
            )
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textCol,
            unfocusedTextColor = textCol,
            disabledTextColor = textCol.copy(alpha = 0.38f),
            focusedContainerColor = DS.surface(isDark),
            unfocusedContainerColor = DS.surface(isDark),
            cursorColor = accentColor,
            focusedBorderColor = accentColor,
            unfocusedBorderColor = DS.border(isDark),
            focusedLabelColor = accentColor,
            unfocusedLabelColor = DS.textMuted(isDark),
            focusedPlaceholderColor = DS.textMuted(isDark).copy(alpha = 0.45f),
            unfocusedPlaceholderColor = DS.textMuted(isDark).copy(alpha = 0.35f),
        ),
    )
}

// Drawing code for the chevron and stepper icons,
// plus the small state readers and setting callbacks used by the help, channel and field sections.

private fun DrawScope.drawExpandChevron(expanded: Boolean, tint: Color) {
    val w = size.width
    val h = size.height
    // Builds a filled triangle from fractions of the canvas, so it scales with whatever size the
    // caller gives. On a 100 by 100 px canvas, the expanded triangle has corners (20,35), (80,35)
    // and (50,72).
    val p = Path()
    // Expanded: a downward-pointing triangle with its flat edge along the top.
    if (expanded) {
        p.moveTo(w * 0.2f, h * 0.35f)
        p.lineTo(w * 0.8f, h * 0.35f)
        p.lineTo(w * 0.5f, h * 0.72f)
    } else {
        // Collapsed: a right-pointing triangle with its flat edge on the left and its tip at
        // (0.72w, 0.5h).
        p.moveTo(w * 0.35f, h * 0.2f)
        p.lineTo(w * 0.35f, h * 0.8f)
        p.lineTo(w * 0.72f, h * 0.5f)
    }
    // close joins the last corner back to the first, giving a closed outline that drawPath fills
    // with its default fill style.
    p.close()
    drawPath(p, tint)
}

/**
 * Draws a minus or plus sign from strokes spanning 20% to 80% of the canvas. The 2.2 stroke width
 * is in pixels, so it does not scale with screen density.
 */
private fun DrawScope.drawStepperIcon(strokeColor: Color, vertical: Boolean) {
    val w = size.width
    val h = size.height
    // The horizontal bar is always drawn; on its own it forms the minus sign.
    drawLine(strokeColor, Offset(w * 0.2f, h * 0.5f), Offset(w * 0.8f, h * 0.5f), strokeWidth = 2.2f)
    // When vertical is true, an upright bar through the centre turns the minus into a plus;
    // StepperIconButton passes isPlus here.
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

/**
 * Stores the flag and then calls autoZoom on the given chart. The flag is set first so autoZoom
 * already sees the new value when it recomputes the range.
 */
private fun ChannelChartSettings.setThresholdsFitYScale(value: Boolean, chart: ChartState) {
    thresholdsFitYScale = value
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

/**
 * A modal help window: title with a close button, a muted [hint] line and the scrolling
 * [content]. Closing by the button or outside the window calls [onClose].
 */
@Composable
internal fun HelpDialogFrame(
    isDark: Boolean,
    title: String,
    onClose: () -> Unit,
    hint: String,
    content: @Composable () -> Unit,
) {
    // Dialog routes both outside clicks and back presses to onDismissRequest, so both run onClose,
    // as the Close button does. The caller must clear its own open flag there for the dialog to go
    // away.
    Dialog(onDismissRequest = onClose) {
        // The frame is capped at 640 by 560 dp, and smaller content gives a smaller frame.
        Column(
            Modifier
                .widthIn(max = 640.dp)
                .heightIn(max = 560.dp)
                .background(DS.surface(isDark), RoundedCornerShape(12.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    title,
                    Modifier.weight(1f),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold
                )
                TextButton(onClick = onClose) { Text(loc("Закрыть", "Close"), color = DS.blue600) }
            }
            Text(hint, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
            AppDivider(isDark)
            // Only this content column scrolls. The title row, hint and divider stay fixed above
            // it within the 560dp height cap.
            Column(Modifier.verticalScroll(rememberScrollState())) { content() }
        }
    }
}

/** One accordion section: the heading toggles the [bullets] below it; a divider follows if [showDivider]. */
@Composable
internal fun HelpAccordionItem(
    isDark: Boolean,
    title: String,
    expanded: Boolean,
    onToggle: () -> Unit,
    showDivider: Boolean,
    bullets: List<String>,
) {
    // The whole item, heading and bullets together, is one click target, so tapping an open
    // section's text also collapses it.
    Column(Modifier.fillMaxWidth().clickable(onClick = onToggle).padding(vertical = 10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            ExpandChevron(expanded, DS.textMuted(isDark), Modifier.size(14.dp))
            Text(title, color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleMedium)
        }
        if (expanded) {
            // The 22dp start padding equals the 14dp chevron plus the 8dp row gap, so each bullet
            // line starts under the heading text.
            bullets.forEach { Text("• $it", Modifier.padding(start = 22.dp, top = 6.dp), color = DS.textPrimary(isDark)) }
        }
    }
    // The divider sits outside the clickable column, so it is not part of the click area.
    if (showDivider) AppDivider(isDark)
}
