/*
 * Shows the loaded logger sessions as a zoomable chart, with a toolbar, a split view with one
 * chart per channel, a session picker dialog and PNG export. ChartsScreen reads the manager's
 * flows and builds a ChartState keyed on the data, the derived-series flags and the language. It
 * keeps that state and its key in ChartNavigationRetained, so a later visit with an equal key gets
 * the same state back. Effects keyed on that state pass settings and threshold changes to
 * collectors and helpers. ChartCanvas draws one ChartState and turns wheel and drag events into
 * zoom and pan calls on it. The picker edits a separate working selection, which is copied into
 * the chart state only when the user loads.
 */
package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.graphics.rememberGraphicsLayer
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.isAltPressed
import androidx.compose.ui.input.pointer.isShiftPressed
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.device.isChannelNA
import com.garvimex.hid.DeviceService
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.reports.reportExportPdfDerivedShortTitles
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.ui.shell.LoadingProgressCard
import java.io.File
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.imageio.ImageIO
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Axis time labels show day.month hour:minute in the system default time zone, short enough to fit
 * under each vertical grid line.
 */
private val AXIS_TIME_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM HH:mm").withZone(ZoneId.systemDefault())

/**
 * The chart of the loaded sessions: a toolbar, the chart (one, or one per channel in split mode)
 * and the settings panel beside it. [pickPngFile] asks where "Save PNG" writes.
 */
@Composable
fun ChartsScreen(
    chartRetained: ChartNavigationRetained,
    pickPngFile: suspend (String, String, String) -> File? = ::pickSaveReportFile,
) {
    val isDark = LocalThemeIsDark.current.value
    val lang = LocalAppLanguage.current
    val manager = DeviceService.manager
    // collectAsState makes the screen recompose whenever the manager publishes new data, a new
    // session catalog, a loading flag or progress.
    val data by manager.dataFlow.collectAsState()
    val sessionInfos by manager.sessionInfos.collectAsState()
    val isLoading by manager.isLoadingState.collectAsState()
    val progress by manager.loadingProgress.collectAsState()
    // Only used as an effect key below, so the axis decimals are read again when the display unit
    // preferences change.
    val unitsVersion by DisplayUnitsPrefs.version.collectAsState()
    val scope = rememberCoroutineScope()
    var pngStatus by remember { mutableStateOf<String?>(null) }

    // Null for device types without derived hygrometric series; the AH and Td checkboxes are then
    // hidden.
    val derivedCfg = data?.let { DerivedHygroConfig.forDeviceType(it.deviceType) }
    val showAh = chartRetained.showAh
    val showDew = chartRetained.showDew
    // A new chart state is built when the data, the derived series or the language change; the
    // display settings come back from ChartDisplayPrefs and the session choice from the old state.
    val st: ChartState? = remember(data, showAh, showDew, lang) {
        val d = data
        // List equality compares element by element, so coming back with equal data, flags and
        // language returns the retained state with its zoom and choices instead of a fresh one.
        val key = listOf(d, showAh, showDew, lang)
        when {
            // No data, or a result without data, gives null, which shows the no-data text and
            // hides the settings panel.
            d == null || !d.hasData -> null
            chartRetained.chartStateKey == key -> chartRetained.chartState
            else -> {
                // substringBefore keeps the text before the first " (", or the whole title when it
                // has none.
                val (tdShort, ahShort) = reportExportPdfDerivedShortTitles(lang)
                val settings = buildChartsChannelSettingsForCharts(
                    d.deviceType, derivedCfg, showAh, showDew, lang,
                    ahShort.substringBefore(" ("), tdShort.substringBefore(" ("),
                )
                ChartState(buildChartsDeviceDataWithDerived(d, derivedCfg, showAh, showDew), settings).also { ns ->
                    ChartDisplayPrefs.restore(ns)
                    // The logger's hazard levels, which loading the sessions handed to the manager, win.
                    ns.takeViolationThresholds(manager.chartViolationThresholds.value)
                    // The session choice is copied from the previous state before that state is
                    // replaced just below.
                    chartRetained.chartState?.let { ns.selectedSessionIndexes.addAll(it.selectedSessionIndexes) }
                    // Independent split states were built from the old data and settings, so they
                    // are dropped; getOrPut in the split view recreates them on demand.
                    chartRetained.independentSplitChartStates.clear()
                    chartRetained.chartState = ns
                    chartRetained.chartStateKey = key
                }
            }
        }
    }

    if (st != null) {
        // snapshotFlow re-reads this list whenever one of the read states changes and emits when
        // the list differs. Restarting on a new st stops it from watching a discarded state.
        LaunchedEffect(st) {
            snapshotFlow {
                listOf<Any?>(
                    st.showCursor, st.cursorSnapToPoint, st.smoothCurves, st.axisTextSizeSp, st.cursorTextSizeSp,
                    st.xGridLines, st.yGridLines,
                ) + st.channelSettings.flatMap {
                    listOf(it.color, it.visible, it.thresholdsOn, it.threshMinText, it.threshMaxText, it.thresholdsFitYScale)
                }
            }.collect(ChartStatePersistCollector(st))
        }
        // Changes of the state's violation thresholds are handed to ChartThresholdCollector
        // together with the manager.
        LaunchedEffect(st) { snapshotFlow { st.violationThresholds() }.collect(ChartThresholdCollector(manager)) }
        // Reruns when the state or the units preferences change, so the axis digits follow the
        // current value decimals before chartAxisDecimals runs.
        LaunchedEffect(st, unitsVersion) {
            st.axisFractionDigits = DisplayUnitsPrefs.valueDecimals()
            chartAxisDecimals(chartRetained)
        }
        // toList makes a plain copy, so the effect key compares by value. Reading the snapshot
        // list here also recomposes the screen when the selection changes.
        val selectedSessionsKey = st.selectedSessionIndexes.toList()
        LaunchedEffect(selectedSessionsKey) { chartSessionKeys(chartRetained, selectedSessionsKey) }
        // Any change of one of these values restarts the effect below and calls chartSplitSettings
        // again.
        val displayKey = listOf(
            st.showCursor, st.cursorSnapToPoint, st.smoothCurves, st.axisTextSizeSp, st.cursorTextSizeSp,
            st.xGridLines, st.yGridLines, st.axisFractionDigits, chartRetained.splitSyncWheel,
        )
        LaunchedEffect(displayKey) { chartSplitSettings(chartRetained, st) }
    }
    // Indices of the visible channels in channel-list order, for example [0, 2] when channel 1 is
    // hidden; empty when there is no state.
    val visibleChannels = st?.channelSettings?.indices?.filter { st.channelSettings[it].visible } ?: emptyList()
    LaunchedEffect(visibleChannels) { chartVisibleChannels(chartRetained, visibleChannels) }

    // The chart box records itself into this layer on every draw (see drawWithContent below), so
    // Save PNG captures what is on screen.
    val chartLayer = rememberGraphicsLayer()
    val pngTitle = loc("Сохранить график в PNG", "Save chart as PNG")
    // Read at click time. An empty selection becomes null, the same value the picker passes when
    // nothing is chosen.
    val selectedLoad = { st?.selectedSessionIndexes?.toSet()?.ifEmpty { null } }

    Row(Modifier.fillMaxSize()) {
        Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(end = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(t(TrKey.CHART_TITLE), color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                SecondaryButton(t(TrKey.ONLINE_AUTO), { st?.autoZoom() }, isDark, enabled = st != null)
                SecondaryButton(loc("Сохранить PNG", "Save PNG"), {
                    scope.launch {
                        // The bitmap is taken before the file dialog suspends, so the image
                        // matches the chart at the moment of the click.
                        val bitmap = chartLayer.toImageBitmap()
                        val name = "chart_" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")) + ".png"
                        // A null file, as on cancel, ends the job without writing or changing the
                        // status text.
                        val file = pickPngFile(name, "png", pngTitle) ?: return@launch
                        // The blocking image write runs on the IO dispatcher, off the UI thread.
                        withContext(Dispatchers.IO) { ImageIO.write(bitmap.toAwtImage(), "png", file) }
                        pngStatus = "PNG: ${file.name}"
                    }
                }, isDark, enabled = st != null)
                // The dialog works on a copy of the chart's current selection, so Cancel leaves
                // the chart's own selection untouched.
                SecondaryButton(loc("Сессии", "Sessions"), {
                    chartRetained.selectedSessionIndexesForLoad.clear()
                    st?.let { chartRetained.selectedSessionIndexesForLoad.addAll(it.selectedSessionIndexes) }
                    chartRetained.showSessionPicker = true
                }, isDark, enabled = !isLoading)
                SecondaryButton(loc("Обновить", "Refresh"), {
                    // Reloads with the current chart selection, or with null when none is chosen,
                    // and forces a refresh.
                    manager.getSessions(true, selectedLoad(), forceRefresh = true)
                }, isDark, enabled = !isLoading)
                // The two chips act as one radio choice: each sets the mode outright instead of
                // toggling it.
                SettingsToggleChip(t(TrKey.ONLINE_CHART_COMBINED), !chartRetained.splitMode, { chartRetained.splitMode = false }, isDark)
                SettingsToggleChip(t(TrKey.ONLINE_CHART_SPLIT), chartRetained.splitMode, { chartRetained.splitMode = true }, isDark)
                if (chartRetained.splitMode) {
                    // Whether split charts share one zoom only matters in split mode, so the
                    // checkbox is shown only there.
                    LabeledCheckbox(t(TrKey.ONLINE_SYNC_WHEEL), chartRetained.splitSyncWheel, { chartRetained.splitSyncWheel = it }, isDark)
                }
                if (derivedCfg != null) {
                    LabeledCheckbox("AH", showAh, { chartRetained.showAh = it }, isDark)
                    LabeledCheckbox("Td", showDew, { chartRetained.showDew = it }, isDark)
                }
                pngStatus?.let { Text(it, color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall) }
            }
            // The progress card needs both the manager's loading flag and the progress object to
            // report loading.
            if (isLoading && progress.isLoading) LoadingProgressCard(progress, isDark)
            Box(
                Modifier.fillMaxWidth().weight(1f)
                    .background(DS.surface(isDark), RoundedCornerShape(8.dp))
                    .drawWithContent {
                        // Recording the content into the layer and then drawing the layer shows
                        // the same pixels that toImageBitmap later exports.
                        chartLayer.record { this@drawWithContent.drawContent() }
                        drawLayer(chartLayer)
                    },
            ) {
                // pointCount of zero covers a state whose data holds no points.
                if (st == null || st.pointCount == 0) {
                    Text(t(TrKey.CHART_NO_DATA), Modifier.align(Alignment.Center), color = DS.textMuted(isDark))
                } else if (!chartRetained.splitMode) {
                    ChartCanvas(st, visibleChannels, isDark, lang, Modifier.fillMaxSize().testTag("chart"))
                } else {
                    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        visibleChannels.forEach { ch ->
                            val chState = if (chartRetained.splitSyncWheel) {
                                st
                            } else {
                                chartRetained.independentSplitChartStates.getOrPut(ch) {
                                    ChartState(st.data, st.channelSettings).also {
                                        it.copySplitDisplaySettingsFrom(st)
                                        it.selectedSessionIndexes.addAll(st.selectedSessionIndexes)
                                    }
                                }
                            }
                            // A fixed height is used because weight cannot divide space inside a
                            // vertical scroll.
                            ChartCanvas(chState, listOf(ch), isDark, lang, Modifier.fillMaxWidth().height(260.dp).testTag("chart$ch"))
                        }
                    }
                }
            }
        }
        if (st != null) {
            Spacer(Modifier.width(8.dp))
            // The settings panel edits st directly, so it is shown only when a state exists.
            ChartSettingsPanel(st, Modifier.width(300.dp).fillMaxHeight())
        }
    }

    if (chartRetained.showSessionPicker) {
        val loaded = data
        // Each catalog session gets its position in the loaded data (-1 if absent, found by
        // equality) and whether its measurements are loaded.
        val rows = sessionInfos.mapIndexed { i, s ->
            val local = loaded?.sessions?.indexOf(s) ?: -1
            ChartSessionCatalogRow(i, s, local, local >= 0 && loaded?.hasMeasurements(s) == true)
        }
        ChartSessionPicker(rows, chartRetained, isDark) {
            chartRetained.showSessionPicker = false
            // Sorting puts the chart selection in catalog order whatever order the boxes were
            // ticked.
            val sel = chartRetained.selectedSessionIndexesForLoad.sorted()
            st?.selectedSessionIndexes?.let {
                it.clear()
                it.addAll(sel)
            }
            // An empty choice is sent as null, which loads all sessions.
            manager.getSessions(true, sel.toSet().ifEmpty { null })
        }
    }
}

/**
 * A checkbox with its label as one toggleable row, so clicking the text also calls onChange; the
 * checkbox itself receives the same callback.
 */
@Composable
private fun LabeledCheckbox(text: String, checked: Boolean, onChange: (Boolean) -> Unit, isDark: Boolean) {
    Row(Modifier.toggleable(checked, role = Role.Checkbox, onValueChange = onChange), verticalAlignment = Alignment.CenterVertically) {
        DsCheckbox(checked, onChange, Modifier.size(20.dp), isDark = isDark)
        Spacer(Modifier.width(6.dp))
        Text(text, color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
    }
}

/** The catalog with a checkbox per session; an empty choice loads all sessions. */
@Composable
private fun ChartSessionPicker(rows: List<ChartSessionCatalogRow>, chartRetained: ChartNavigationRetained, isDark: Boolean, onLoad: () -> Unit) {
    // The retained snapshot list; every change recomposes the dialog, so the checks and the load
    // button text follow at once.
    val sel = chartRetained.selectedSessionIndexesForLoad
    // Dismissing only closes the dialog; the edited working selection stays until the Sessions
    // button copies the chart's choice in again.
    Dialog(onDismissRequest = { chartRetained.showSessionPicker = false }) {
        Column(
            Modifier.width(480.dp).heightIn(max = 520.dp)
                .background(DS.surface(isDark), RoundedCornerShape(12.dp)).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(loc("Сессии для графика", "Sessions for the chart"), color = DS.textPrimary(isDark), style = MaterialTheme.typography.titleMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // All replaces the selection with every catalog index; Clear empties it, which
                // loads all on Load.
                TextButton({ sel.clear(); sel.addAll(rows.map { it.catalogIndex }) }) {
                    Text(loc("Все", "All"), style = MaterialTheme.typography.labelSmall)
                }
                TextButton({ sel.clear() }) {
                    Text(loc("Сброс", "Clear"), style = MaterialTheme.typography.labelSmall)
                }
            }
            if (rows.isEmpty()) Text(t(TrKey.DATA_SESSIONS_EMPTY), color = DS.textMuted(isDark))
            Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())) {
                rows.forEach { r ->
                    val checked = r.catalogIndex in sel
                    Row(
                        Modifier.fillMaxWidth().clickable { if (checked) sel.remove(r.catalogIndex) else sel.add(r.catalogIndex) }.padding(vertical = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        DsCheckbox(checked, { if (it) sel.add(r.catalogIndex) else sel.remove(r.catalogIndex) }, Modifier.size(20.dp), isDark = isDark)
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "#${r.catalogIndex + 1}  ${dateTimeString(r.session.startDateTime)} — ${dateTimeString(r.session.endDateTime)}, " +
                                "${r.session.measuresCount}" + if (r.hasMeasurements) "  ✓" else "",
                            color = DS.textPrimary(isDark),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                TextButton({ chartRetained.showSessionPicker = false }) { Text(t(TrKey.SETTINGS_CANCEL)) }
                TextButton(onLoad) {
                    // The label tells whether Load takes the chosen sessions or all of them.
                    Text(if (sel.isEmpty()) t(TrKey.DATA_LOAD_ALL) else t(TrKey.DATA_LOAD_SELECTED))
                }
            }
        }
    }
}

/**
 * One chart of the channels [channelIdxs] of [state]: grid and axes (the channels in the unit of
 * the first on the left, the others on the right), session separators, the lines (LTTB-thinned to
 * about two points per pixel), threshold lines and, on hover, the cursor with its tooltip. The wheel
 * zooms (Shift: X only, Alt: Y only) and dragging pans along X.
 */
@Composable
private fun ChartCanvas(state: ChartState, channelIdxs: List<Int>, isDark: Boolean, lang: AppLanguage, modifier: Modifier) {
    val textMeasurer = rememberTextMeasurer()
    var hover by remember { mutableStateOf<Offset?>(null) }
    // Units are computed per channel. Channels sharing the first channel's unit use the left axis,
    // the rest the right, for example units A, B, A on [0, 1, 2] give left [0, 2] and right [1].
    val units = channelIdxs.map { state.chartDisplayUnit(it, lang) }
    val left = channelIdxs.filterIndexed { i, _ -> units[i] == units.firstOrNull() }
    val right = channelIdxs - left.toSet()
    val gridColor = DS.border(isDark)
    val textColor = DS.textMuted(isDark)
    val tipBg = DS.container(isDark)
    val tipFg = DS.textPrimary(isDark)
    Canvas(
        modifier.pointerInput(state, right.isNotEmpty()) {
            awaitPointerEventScope {
                // dragX is the last pointer x while pressed; dragRest keeps the part of a point
                // not yet panned between move events.
                var dragX: Float? = null
                var dragRest = 0f
                while (true) {
                    val ev = awaitPointerEvent()
                    val ch = ev.changes.first()
                    // These paddings must match those used for drawing, so a pointer x maps to the
                    // same point the chart shows there.
                    val padL = 64.dp.toPx()
                    val plotW = size.width - padL - (if (right.isNotEmpty()) 64.dp.toPx() else 16.dp.toPx())
                    when (ev.type) {
                        PointerEventType.Scroll -> {
                            // A vertical wheel is used first; a horizontal-only scroll falls back
                            // to its x delta.
                            val d = if (ch.scrollDelta.y != 0f) ch.scrollDelta.y else ch.scrollDelta.x
                            // factor = 1.2^-d: d = 1 gives about 0.833, d = -1 gives 1.2, d = 0
                            // gives 1.
                            val factor = 1.2f.pow(-d)
                            val mods = ev.keyboardModifiers
                            // Alt skips the X zoom and Shift skips the Y zoom. The X anchor is the
                            // pointer's fraction across the plot, 0 at the left edge and 1 at the
                            // right, outside 0..1 over the padding.
                            if (!mods.isAltPressed) state.zoomX(factor, (ch.position.x - padL) / plotW)
                            if (!mods.isShiftPressed) state.zoomY(factor)
                            // Consuming the change keeps an enclosing scroll container from
                            // scrolling too.
                            ch.consume()
                        }
                        PointerEventType.Press -> {
                            dragX = ch.position.x
                            dragRest = 0f
                        }
                        PointerEventType.Release -> dragX = null
                        PointerEventType.Move, PointerEventType.Enter -> {
                            hover = ch.position
                            val from = dragX
                            if (from != null && ch.pressed && plotW > 0) {
                                // Pixels become point indices: with 1000 points in view, a move of
                                // plotW/10 to the left adds 100. Remainders accumulate, so three
                                // moves of 0.4 point pan by 1 on the third, leaving 0.2.
                                dragRest += (from - ch.position.x) / plotW * (state.viewEndIdx() - state.viewStartIdx())
                                // toInt truncates toward zero, so the same rule works for drags in
                                // both directions.
                                val step = dragRest.toInt()
                                if (step != 0) {
                                    state.panBy(step)
                                    dragRest -= step
                                }
                                dragX = ch.position.x
                                ch.consume()
                            }
                        }
                        // Leaving the canvas clears the hover position, which hides the cursor.
                        PointerEventType.Exit -> hover = null
                    }
                }
            }
        },
    ) {
        val padL = 64.dp.toPx()
        val padR = if (right.isNotEmpty()) 64.dp.toPx() else 16.dp.toPx()
        val padT = 12.dp.toPx()
        val padB = 28.dp.toPx()
        val plotW = size.width - padL - padR
        val plotH = size.height - padT - padB
        // Too small a canvas leaves no plot area, so nothing is drawn and later divisions by plotW
        // or plotH are avoided.
        if (plotW <= 0f || plotH <= 0f) return@Canvas
        val s = state.viewStartIdx()
        val e = state.viewEndIdx()
        // A span of at least 1 keeps xOf from dividing by zero when the view holds a single point.
        val span = (e - s).coerceAtLeast(1)
        fun xOf(i: Int) = padL + (i - s).toFloat() / span * plotW
        val leftRange = state.yRange(left)
        val rightRange = state.yRange(right)
        // The range's first value maps to the bottom of the plot and its second to the top.
        fun yOf(v: Double, r: Pair<Double, Double>) = padT + plotH - ((v - r.first) / (r.second - r.first) * plotH).toFloat()
        val axisStyle = TextStyle(color = textColor, fontSize = state.axisTextSizeSp.sp)

        // Grid with the value labels on the left and right and the time labels below.
        val ny = state.yGridLines.coerceAtLeast(2)
        // Line k is at k/(ny-1) of the height from the top, labelled at frac of the range; ny = 5
        // gives fractions 1, 0.75, 0.5, 0.25 and 0.
        for (k in 0 until ny) {
            val y = padT + plotH * k / (ny - 1)
            drawLine(gridColor, Offset(padL, y), Offset(padL + plotW, y))
            val frac = 1.0 - k.toDouble() / (ny - 1)
            // The first channel of each side formats that side's labels for every channel on it.
            left.firstOrNull()?.let {
                val v = leftRange.first + (leftRange.second - leftRange.first) * frac
                drawAxisText(textMeasurer, state.formatChartChannelValue(it, v), axisStyle, Offset(4f, y), false)
            }
            right.firstOrNull()?.let {
                val v = rightRange.first + (rightRange.second - rightRange.first) * frac
                drawAxisText(textMeasurer, state.formatChartChannelValue(it, v), axisStyle, Offset(padL + plotW + 4f, y), false)
            }
        }
        val nx = state.xGridLines.coerceAtLeast(2)
        for (k in 0 until nx) {
            val x = padL + plotW * k / (nx - 1)
            drawLine(gridColor, Offset(x, padT), Offset(x, padT + plotH))
            // The product is taken in Long so span*k cannot overflow; s = 100, span = 1000, nx =
            // 5, k = 2 gives index 600.
            val idx = s + (span.toLong() * k / (nx - 1)).toInt()
            drawAxisText(textMeasurer, AXIS_TIME_FORMAT.format(state.timeAt(idx)), axisStyle, Offset(x, padT + plotH + 4f), true)
        }

        // A dashed line where one session ends and the next begins.
        val dash = PathEffect.dashPathEffect(floatArrayOf(8f, 6f))
        // Only starts in (s, e] have their previous point in view. The line sits halfway between
        // the last point of one session and the first of the next.
        state.sessionStarts.filter { it in (s + 1)..e }.forEach { b ->
            val x = (xOf(b - 1) + xOf(b)) / 2
            drawLine(textColor, Offset(x, padT), Offset(x, padT + plotH), pathEffect = dash)
        }

        val type = state.data.deviceType
        // About two samples per pixel of plot width, and never fewer than 3.
        val target = (plotW * 2).toInt().coerceAtLeast(3)
        // Curves and markers stay inside the plot area at any zoom or pan.
        clipRect(padL, padT, padL + plotW, padT + plotH) {
            for (ci in channelIdxs) {
                // Indices without values are skipped instead of failing.
                val vals = state.channels.getOrNull(ci) ?: continue
                val cs = state.channelSettings[ci]
                val range = if (ci in left) leftRange else rightRange
                // The end is clamped to this channel's last index, since a channel may hold fewer
                // values than the view end.
                val indices = lttbDownsample(vals, s, e.coerceAtMost(vals.size - 1), target)
                val path = Path()
                var prev = -1
                var px = 0f
                var py = 0f
                val thr = HazardThreshold(cs.thresholdMin(), cs.thresholdMax())
                var prevViolates = false
                for (i in indices) {
                    val v = vals[i]
                    // Non-finite and not-available values break the line: prev = -1 makes the next
                    // good point start a new subpath without a crossing marker.
                    if (!v.isFinite() || isChannelNA(v, type)) {
                        prev = -1
                        continue
                    }
                    val x = xOf(i)
                    val y = yOf(v, range)
                    // A session starting in (prev, i] breaks the line, so no line joins two sessions.
                    if (prev < 0 || hasSessionBoundaryBetween(state.sessionStarts, prev, i + 1)) {
                        path.moveTo(x, y)
                    } else if (state.smoothCurves) {
                        // Smoothing draws a quadratic to the midpoint, with the previous point as
                        // control. The curve passes through the midpoints, and the final lineTo
                        // after the loop reaches the last point.
                        path.quadraticTo(px, py, (px + x) / 2, (py + y) / 2)
                    } else {
                        path.lineTo(x, y)
                    }
                    val violates = violatesHazard(thr, v)
                    // A red dot marks the point where the hazard check changes between two
                    // consecutive drawn points; the first point of a segment gets none.
                    if (prev >= 0 && violates != prevViolates) drawCircle(DS.red600, 4.dp.toPx(), Offset(x, y))
                    prevViolates = violates
                    prev = i
                    px = x
                    py = y
                }
                if (state.smoothCurves && prev >= 0) path.lineTo(px, py)
                drawPath(path, cs.color, style = Stroke(width = 1.5.dp.toPx()))
                listOfNotNull(thr.min, thr.max).forEach { tv ->
                    val y = yOf(tv, range)
                    // Threshold lines outside the plot's height are not drawn at all.
                    if (y in padT..(padT + plotH)) {
                        drawLine(cs.color, Offset(padL, y), Offset(padL + plotW, y), strokeWidth = 1.dp.toPx(), pathEffect = dash)
                    }
                }
            }
        }

        val h = hover
        if (state.showCursor && h != null && h.x in padL..(padL + plotW) && h.y in padT..(padT + plotH)) {
            // The nearest index to the pointer, clamped to the view: s = 0, span = 100, plotW =
            // 500 and a pointer 251 px into the plot gives 50.2, rounded to 50.
            val idx = (s + ((h.x - padL) / plotW * span).roundToInt()).coerceIn(s, e)
            // Snapping puts the cursor line on the point's x; otherwise it follows the pointer.
            val cx = if (state.cursorSnapToPoint) xOf(idx) else h.x
            drawLine(tipFg.copy(alpha = 0.6f), Offset(cx, padT), Offset(cx, padT + plotH))
            val lines = mutableListOf(dateTimeString(state.timeAt(idx)))
            channelIdxs.forEach { ci ->
                val v = state.channels[ci].getOrElse(idx) { Double.NaN }
                val cs = state.channelSettings[ci]
                if (v.isFinite() && state.cursorSnapToPoint) {
                    drawCircle(cs.color, 3.dp.toPx(), Offset(cx, yOf(v, if (ci in left) leftRange else rightRange)))
                }
                lines += "${cs.plotChannelName}: ${state.formatChartChannelValue(ci, v)} ${state.chartDisplayUnit(ci, lang)}"
            }
            val tip = textMeasurer.measure(lines.joinToString("\n"), TextStyle(color = tipFg, fontSize = state.cursorTextSizeSp.sp))
            val tw = tip.size.width + 12f
            val th = tip.size.height + 8f
            // The tooltip moves to the left of the cursor when placing it on the right would run
            // past the canvas edge.
            val tx = if (cx + 12f + tw > size.width) cx - 12f - tw else cx + 12f
            // coerceAtLeast keeps the clamp range valid when the tooltip is taller than the space
            // below padT.
            val ty = h.y.coerceIn(padT, (size.height - th).coerceAtLeast(padT))
            drawRect(tipBg, Offset(tx, ty), Size(tw, th))
            drawText(tip, topLeft = Offset(tx + 6f, ty + 4f))
        }
    }
}

/**
 * With centredBelow the label is centred on at.x with its top at at.y, kept inside the canvas
 * width. Otherwise it starts at at.x and is centred vertically on at.y.
 */
private fun DrawScope.drawAxisText(tm: TextMeasurer, text: String, style: TextStyle, at: Offset, centredBelow: Boolean) {
    val r = tm.measure(text, style)
    val pos = if (centredBelow) {
        // The upper bound is at least 0, so a label wider than the canvas still gives a valid
        // range and starts at x = 0.
        Offset((at.x - r.size.width / 2).coerceIn(0f, (size.width - r.size.width).coerceAtLeast(0f)), at.y)
    } else {
        Offset(at.x, at.y - r.size.height / 2)
    }
    drawText(r, topLeft = pos)
}
