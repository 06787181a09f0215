package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_help
import org.jetbrains.compose.resources.painterResource

// Help icon for the chart; a click opens a dialog with collapsible help sections.
@Composable
private fun ChartHelpIcon(isDark: Boolean, modifier: Modifier = Modifier) {
    // Both flags are remembered across recompositions but start fresh whenever this icon leaves
    // and re-enters the composition.
    var helpOpen by remember { mutableStateOf(false) }
    // Index into sections of the one expanded section, or null when all are collapsed. A single
    // Int rather than per-section flags is what keeps the list an accordion.
    var expandedSection by remember { mutableStateOf<Int?>(null) }
    Box(modifier = modifier) {
        Icon(
            painter = painterResource(Res.drawable.ic_help),
            contentDescription = loc("Справка по графикам", "Chart help"),
            modifier = Modifier.size(25.dp).clickable {
                // Only opens the dialog. expandedSection needs no reset here because closing
                // already cleared it.
                helpOpen = true
            },
            tint = DS.blue600
        )
    }
    // The dialog and its text exist only while helpOpen is true. loc picks the Russian or English
    // string each time this block recomposes.
    if (helpOpen) {
        val accordionHint = loc(
            "Нажмите на заголовок, чтобы показать или скрыть текст.",
            "Tap a heading to show or hide its text."
        )
        // Each pair is a heading and its lines. List order gives the index stored in
        // expandedSection, so reordering only changes which heading an index means. Closing resets
        // the index, so no stale value survives.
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
        // onClose clears expandedSection along with helpOpen, so the next opening of the dialog
        // starts with every section collapsed.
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
                // The index from forEachIndexed is the key compared against expandedSection. The
                // pair is destructured into the heading and its lines.
                sections.forEachIndexed { index, (title, rows) ->
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Color.Transparent)
                            .clickable {
                                // Tapping the open heading collapses it, and tapping any other
                                // heading switches to it, so at most one section is ever open.
                                expandedSection = if (expandedSection == index) null else index
                            }
                            .padding(vertical = 10.dp)
                    ) {
                        // The heading is always shown and lies inside the clickable Column, so
                        // tapping the text toggles its own section.
                        Text(
                            text = title,
                            style = MaterialTheme.typography.titleMedium.copy(
                                color = if (isDark) DS.darkTextPrimary else DS.lightTextPrimary
                            )
                        )
                        // Body lines are composed only for the expanded section. Collapsed
                        // sections show just their heading.
                        if (expandedSection == index) {
                            rows.forEach { item ->
                                Text(item, modifier = Modifier.padding(top = 6.dp), color = if (isDark) DS.darkTextPrimary else DS.lightTextPrimary)
                            }
                        }
                    }
                    // Dividers go only between sections, not after the last one. With five
                    // sections that gives four dividers.
                    if (index < sections.lastIndex) {
                        HorizontalDivider(color = if (isDark) DS.darkBorder else DS.lightBorder)
                    }
                }
            }
        }
    }
}
