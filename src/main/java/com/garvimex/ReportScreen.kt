/*
 * Builds the report screen from the device manager's flows: the loaded data, the session catalog,
 * the hazard thresholds, the device and the loading state feed a filtered DeviceData and a
 * ReportSettings, and the two together give one ReportContent that the chart, table and violations
 * tabs all draw. The left card edits the remembered form states and the right column holds the
 * session, load and export buttons, a counts line, a status line and the tab preview. The order
 * is: pick sessions, load them through manager.getSessions, then recompose with the new data;
 * exports run the session check before the file is chosen and written. The helpers below are small
 * composables that only read the state passed to them, apart from CheckRow, ReportContentChecks
 * and the session picker, which write back through callbacks or MutableState.
 */
package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.toMutableStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceService
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.ReportContent
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSeries
import com.garvimex.reports.ReportSettings
import com.garvimex.reports.chartPlot
import com.garvimex.reports.checkSessionsForReportExport
import com.garvimex.reports.reportExportChannelColumnTitle
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox
import com.garvimex.theme.LabeledField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.SubSectionTitle
import java.io.File
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Time presets of the report; a typed time overrides them with [REPORT_TIME_PRESET_CUSTOM]. */
private val REPORT_TIME_PRESETS = listOf("all", "24h", "7d")

/**
 * Report of the logger's sessions: choose and load sessions, set the report parameters, preview
 * the chart, the table and the values outside the hazard thresholds, and export PDF, CSV, XLSX or
 * HTML. The preview is built from the same [ReportContent] as the files.
 */
@Composable
fun ReportScreen() {
    // Each flow is collected as Compose state, so any new value from the manager recomposes the
    // whole screen.
    val manager = DeviceService.manager
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    val data by manager.dataFlow.collectAsState()
    val catalog by manager.sessionInfos.collectAsState()
    val hazThresholds by manager.chartViolationThresholds.collectAsState()
    val device by manager.uiDevice.collectAsState()
    val isLoading by manager.isLoadingState.collectAsState()
    val progress by manager.loadingProgress.collectAsState()
    val focusViolations by manager.reportFocusViolationsTab.collectAsState()
    // Used only by export to run the file dialog and the write after the click handler returns.
    val scope = rememberCoroutineScope()

    // Catalog indexes of the sessions in the report; null = all of them.
    var selected by remember { mutableStateOf<Set<Int>?>(null) }
    var showPicker by remember { mutableStateOf(false) }
    // Tab 0 is the chart preview, 1 the data table and 2 the violation list, matching the chip
    // order and the when branches further down.
    var tab by remember { mutableStateOf(0) }
    // Runs again each time the focus flag flow emits a new value; the tab switches to violations
    // only when consumeReportViolationsTabFocus returns true.
    LaunchedEffect(focusViolations) {
        if (manager.consumeReportViolationsTabFocus()) tab = 2
    }

    // The form fields are kept as MutableState objects rather than delegated vars so they can be
    // handed to ReportContentChecks and the time callbacks, which write them directly.
    val docName = remember { mutableStateOf("") }
    val objName = remember { mutableStateOf("") }
    val orgName = remember { mutableStateOf("") }
    val executor = remember { mutableStateOf("") }
    val presetMode = remember { mutableStateOf("all") }
    // Holds the custom mode when set; applyPreset clears it, so a preset chip always wins over an
    // earlier custom choice.
    val presetModeOverride = remember { mutableStateOf<String?>(null) }
    val timeFrom = remember { mutableStateOf("") }
    val timeTo = remember { mutableStateOf("") }
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    val includeDewPoint = remember { mutableStateOf(false) }
    val includeAbsHumidity = remember { mutableStateOf(false) }
    // The table starts sorted by row number, ascending.
    var sortState by remember { mutableStateOf(ReportDataTableSortState("no", true)) }
    // An empty status hides the status line; statusTone only picks its colour.
    var status by remember { mutableStateOf("") }
    var statusTone by remember { mutableStateOf(ExportStatusTone.NEUTRAL) }

    // The type of the loaded data comes first, then the connected device; with neither, entries is
    // empty and the channel checks are not shown.
    val type = data?.deviceType ?: device?.type
    val entries = type?.uiChannelEntries().orEmpty()
    // Keyed on type, so a different type rebuilds the list with every channel checked; index i
    // here matches entries[i] in ReportContentChecks.
    val channelSelected = remember(type) { entries.map { true }.toMutableStateList() }
    // True only when DerivedHygroConfig has a configuration for this type, which gates the dew
    // point and absolute humidity checks.
    val canShowDerived = type?.let { DerivedHygroConfig.forDeviceType(it) } != null

    // The loaded sessions the selection includes.
    val reportData: DeviceData? = remember(data, catalog, selected) {
        // Without loaded data there is nothing to report, and content below is null too.
        val d = data ?: return@remember null
        // Catalog indexes beyond the catalog are dropped by getOrNull; for example selected {0, 5}
        // with a three-entry catalog keeps only session 0.
        val chosen = selected?.mapNotNull { catalog.getOrNull(it) }?.toSet()
        // An explicit empty selection gives an empty data map, while null keeps the loaded data
        // unchanged.
        if (chosen == null) d else d.withDataMap(d.data.filterKeys { it in chosen })
    }
    // The override, when set, replaces the preset, so the custom chip and any typed time are
    // reflected in mode.
    val mode = presetModeOverride.value ?: presetMode.value
    // Rebuilt on every recomposition; the time filter is on for every mode but "all", so 24h, 7d
    // and custom all filter by timeFrom and timeTo.
    val settings = ReportSettings(
        channelSelected = channelSelected.toList(),
        channelFilters = hazThresholds.map { ChannelFilter(it.min, it.max) },
        canShowDerivedHygro = canShowDerived,
        device = device,
        appLang = appLang,
        docName = docName.value,
        objName = objName.value,
        orgName = orgName.value,
        executor = executor.value,
        timeFilterEnabled = mode != "all",
        timeFrom = timeFrom.value,
        timeTo = timeTo.value,
        includeSummary = includeSummary.value,
        includeChart = includeChart.value,
        includeTable = includeTable.value,
        includeViolations = includeViolations.value,
        includeDerivedDewPoint = includeDewPoint.value,
        includeDerivedAbsoluteHumidity = includeAbsHumidity.value,
    )
    // Recomputed when the filtered data or the settings key changes; when reportData is null,
    // content is null and the preview shows the empty message.
    val content = remember(reportData, settings) { reportData?.let { ReportContent(it, settings) } }

    // Sets the preset and fills the time fields from the latest end time of the sessions that have
    // measurements.
    fun applyPreset(p: String) {
        presetMode.value = p
        presetModeOverride.value = null
        // Sessions without measurements are ignored, so an empty trailing session does not move
        // the window.
        val last = data?.let { d -> d.sessions.filter { d.hasMeasurements(it) }.maxOfOrNull { it.endDateTime } }
        // Any preset other than "24h" uses seven days; "all" never reaches the span because both
        // fields are cleared below.
        val span = if (p == "24h") Duration.ofHours(24) else Duration.ofDays(7)
        // For "24h" with a last end of 10.03 12:00:00 the window is 09.03 12:00:00 to 10.03
        // 12:00:00; with no measured session both fields stay empty even though the preset is set.
        timeTo.value = if (p == "all" || last == null) "" else fullDateTimeString(last)
        timeFrom.value = if (p == "all" || last == null) "" else fullDateTimeString(last.minus(span))
    }

    // Checks the sessions, asks pick for a file with a suggested name, writes it with write, then
    // opens it and reports the result in the status line.
    fun export(label: String, pick: suspend (String) -> File?, ext: String, write: suspend (DeviceData, ReportSettings, File) -> File) {
        // The check runs before any dialog, so an invalid selection is reported without asking for
        // a file.
        val check = checkSessionsForReportExport(data, selected, catalog)
        if (!check.ok || reportData == null) {
            status = if (appLang == AppLanguage.EN) check.messageEn else check.messageRu
            statusTone = ExportStatusTone.ERROR
            return
        }
        // The coroutine captures reportData and settings as they were at the click, so edits made
        // during the dialog do not reach this file.
        scope.launch {
            runCatching {
                // The name starts with "report", followed by the document name, the device and a
                // time stamp, with the given extension.
                val suggested = ReportExportNaming.defaultReportFileName("report", settings.docName, device, ext)
                // A null from the picker means the dialog was cancelled; it ends the block with
                // null, which onSuccess reports as cancelled.
                val out = pick(suggested) ?: return@runCatching null
                // The write runs on the Default dispatcher, off the UI thread; any exception from
                // it or from pick lands in onFailure.
                withContext(Dispatchers.Default) { write(reportData, settings, out) }
            }.onSuccess { out ->
                if (out == null) {
                    status = if (appLang == AppLanguage.EN) "Saving cancelled" else "Сохранение отменено"
                    statusTone = ExportStatusTone.NEUTRAL
                } else {
                    tryOpenExportedReport(out)
                    status = "$label: ${out.name}"
                    statusTone = ExportStatusTone.SUCCESS
                }
            }.onFailure { e ->
                status = e.message ?: "${if (appLang == AppLanguage.EN) "Error" else "Ошибка"} $label"
                statusTone = ExportStatusTone.ERROR
            }
        }
    }

    // A fixed 320dp parameter card on the left and the preview column taking the rest.
    Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        AppCard(isDark, Modifier.width(320.dp).fillMaxHeight()) {
            Column(Modifier.verticalScroll(rememberScrollState())) {
                SectionTitle(loc("Параметры отчёта", "Report parameters"), isDark)
                LabeledField(loc("Документ", "Document"), docName.value, { docName.value = it }, isDark)
                LabeledField(loc("Объект", "Object"), objName.value, { objName.value = it }, isDark)
                LabeledField(loc("Организация", "Organization"), orgName.value, { orgName.value = it }, isDark)
                LabeledField(loc("Исполнитель", "Executor"), executor.value, { executor.value = it }, isDark)
                SubSectionTitle(loc("Период", "Period"), isDark)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val names = listOf(loc("Весь", "All"), loc("24 ч", "24 h"), loc("7 дней", "7 days"))
                    // names is indexed in the same order as REPORT_TIME_PRESETS, so both lists
                    // must be changed together.
                    REPORT_TIME_PRESETS.forEachIndexed { i, p ->
                        SettingsToggleChip(names[i], mode == p, { applyPreset(p) }, isDark)
                    }
                    // The custom chip only sets the override; the time fields keep their values
                    // and become the filter.
                    SettingsToggleChip(loc("Свой", "Custom"), mode == REPORT_TIME_PRESET_CUSTOM, {
                        presetModeOverride.value = REPORT_TIME_PRESET_CUSTOM
                    }, isDark)
                }
                LabeledField(
                    loc("С", "From"), timeFrom.value,
                    PrepareReportPanelOnTimeFrom(timeFromCustomCallback(timeFrom), presetModeOverride), isDark,
                    placeholder = "dd.MM.yyyy HH:mm:ss",
                )
                LabeledField(
                    loc("По", "To"), timeTo.value,
                    PrepareReportPanelOnTimeTo(timeToCustomCallback(timeTo), presetModeOverride), isDark,
                    placeholder = "dd.MM.yyyy HH:mm:ss",
                )
                // Channel titles need the device type, so the checks are hidden until a type is
                // known.
                if (type != null) {
                    ReportContentChecks(
                        entries, type, appLang, channelSelected, canShowDerived, includeDewPoint, includeAbsHumidity,
                        includeSummary, includeChart, includeTable, includeViolations, isDark,
                    )
                }
            }
        }

        Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                SecondaryButton(loc("Выбрать сессии", "Select sessions"), { showPicker = true }, isDark)
                // Disabled while loading and for an explicit empty selection; null, meaning all
                // sessions, is allowed.
                PrimaryButton(
                    loc("Загрузить данные", "Load data"),
                    { manager.getSessions(true, selected) },
                    enabled = !isLoading && selected?.isEmpty() != true,
                )
                Spacer(Modifier.width(16.dp))
                // PDF and CSV use their own pickers and writers; XLSX and HTML share
                // pickSaveReportFile with an extension and a dialog title, and write through
                // ReportExporter.
                SecondaryButton("PDF", { export("PDF", ::pickReportFile, "pdf", ::exportReportPdf) }, isDark)
                SecondaryButton("CSV", { export("CSV", ::pickCsvReportFile, "csv", ::exportCsvReportFile) }, isDark)
                SecondaryButton("XLSX", {
                    // The status label for this button is "XLS", not "XLSX".
                    export("XLS", { pickSaveReportFile(it, "xlsx", "Сохранить отчёт Excel") }, "xlsx") { d, s, f ->
                        ReportExporter.exportExcel(d, s, f)
                    }
                }, isDark)
                SecondaryButton("HTML", {
                    export("HTML", { pickSaveReportFile(it, "html", "Сохранить отчёт HTML") }, "html") { d, s, f ->
                        ReportExporter.exportHtml(d, s, f)
                    }
                }, isDark)
            }
            // Counts sessions whose data entry has at least one non-empty array; with three
            // sessions of which one has nothing loaded, this gives 2.
            val loadedCount = reportData?.let { d -> d.sessions.count { d.data[it]?.any { a -> a.isNotEmpty() } == true } } ?: 0
            // The first number is the selection size, or the whole catalog when selected is null;
            // measurements are the rows left after the report filters.
            Text(
                loc("Сессии в отчёте", "Sessions in report") + ": " +
                    (selected?.size ?: catalog.size) + " / " + catalog.size + " · " +
                    loc("загружено", "loaded") + " $loadedCount · " + loc("измерений", "measurements") + " " +
                    (content?.rows?.size ?: 0),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
            )
            // The progress text is shown only while a load runs and the message is not empty.
            if (isLoading && progress.message.isNotEmpty()) {
                Text(progress.message, style = MaterialTheme.typography.bodySmall, color = DS.blue600)
            }
            if (status.isNotEmpty()) {
                Text(
                    status,
                    style = MaterialTheme.typography.bodySmall,
                    color = when (statusTone) {
                        ExportStatusTone.SUCCESS -> DS.green600
                        ExportStatusTone.ERROR -> DS.red600
                        ExportStatusTone.NEUTRAL -> DS.textMuted(isDark)
                    },
                )
            }
            // The chip index is the tab value.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                listOf(loc("Просмотр графика", "Chart preview"), loc("Таблица данных", "Data table"), loc("Список нарушений", "Violation list"))
                    .forEachIndexed { i, name -> SettingsToggleChip(name, tab == i, { tab = i }, isDark) }
            }
            AppCard(isDark, Modifier.fillMaxSize()) {
                when {
                    // This branch catches a null content, so in the two branches after it
                    // reportData is also non-null, because content exists only when reportData
                    // does.
                    content == null || content.rows.isEmpty() -> Text(
                        loc(
                            "Нет данных для отчёта. Выберите сессии и загрузите данные.",
                            "No data for the report. Select sessions and load data."
                        ),
                        color = DS.textMuted(isDark),
                    )
                    // Colours are shifted by one and wrap: with 8 colours, series 0 gets colour 1
                    // and series 7 gets colour 0.
                    tab == 0 -> Column(Modifier.verticalScroll(rememberScrollState())) {
                        content.series.forEachIndexed { i, s ->
                            ReportChartCanvas(s, DS.ChannelColors[(i + 1) % DS.ChannelColors.size], isDark)
                        }
                    }
                    tab == 1 -> ReportDataTable(content, reportData!!, hazThresholds, sortState, isDark) { sortState = it }
                    else -> ReportViolations(content, reportData!!, hazThresholds, isDark)
                }
            }
        }
    }

    // The picker opens with the current selection, or every index when all are selected; a full
    // selection is stored back as null.
    if (showPicker) {
        // Load stores the selection and starts loading it; dismissing stores the selection without
        // loading.
        ReportSessionPicker(
            catalog.size,
            { i -> catalog[i].let { "${i + 1}. ${dateTimeString(it.startDateTime)} — ${dateTimeString(it.endDateTime)} (${it.measuresCount})" } },
            selected ?: catalog.indices.toSet(),
            isDark,
            onLoad = { sel ->
                selected = if (sel.size == catalog.size) null else sel
                showPicker = false
                manager.getSessions(true, selected)
            },
            onDismiss = { sel ->
                selected = if (sel.size == catalog.size) null else sel
                showPicker = false
            },
        )
    }
}

/**
 * Adapts a MutableState to the value and callback form of CheckRow below.
 */
@Composable
internal fun CheckRow(text: String, state: MutableState<Boolean>, isDark: Boolean) =
    CheckRow(text, state.value, isDark) { state.value = it }

/** What a report holds: its channels, the derived Td/AH columns and its sections (Report and Online exports). */
@Composable
internal fun ReportContentChecks(
    entries: List<Pair<Int, DeviceChannel>>,
    type: DeviceType,
    appLang: AppLanguage,
    channelSelected: MutableList<Boolean>,
    canShowDerived: Boolean,
    includeDewPoint: MutableState<Boolean>,
    includeAbsHumidity: MutableState<Boolean>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    isDark: Boolean,
) {
    SubSectionTitle(loc("Каналы", "Channels"), isDark)
    // channelSelected must be at least as long as entries; the raw channel index is passed only
    // for the column title.
    entries.forEachIndexed { i, (raw, ch) ->
        CheckRow(reportExportChannelColumnTitle(ch, raw, type, appLang), channelSelected[i], isDark) {
            channelSelected[i] = it
        }
    }
    // When hidden, the derived states keep their last values.
    if (canShowDerived) {
        CheckRow(loc("Точка росы (Td)", "Dew point (Td)"), includeDewPoint, isDark)
        CheckRow(loc("Абсолютная влажность (AH)", "Absolute humidity (AH)"), includeAbsHumidity, isDark)
    }
    SubSectionTitle(loc("Разделы", "Sections"), isDark)
    CheckRow(loc("Сводка", "Summary"), includeSummary, isDark)
    CheckRow(loc("График", "Chart"), includeChart, isDark)
    CheckRow(loc("Таблица", "Table"), includeTable, isDark)
    CheckRow(loc("Нарушения", "Violations"), includeViolations, isDark)
}

/** A check box with its label; the Online screen's export dialog uses it too. */
@Composable
internal fun CheckRow(text: String, checked: Boolean, isDark: Boolean, onChange: (Boolean) -> Unit) {
    // A click anywhere on the row flips the value; the checkbox passes its own new value to the
    // same callback.
    Row(Modifier.fillMaxWidth().clickable { onChange(!checked) }, verticalAlignment = Alignment.CenterVertically) {
        DsCheckbox(checked, onChange, isDark = isDark)
        Text(text, style = MaterialTheme.typography.bodySmall, color = DS.textPrimary(isDark))
    }
}

/** One series of the preview: its line over the report rows and its bounds dashed in red. */
@Composable
internal fun ReportChartCanvas(s: ReportSeries, color: Color, isDark: Boolean) {
    // Without a plot nothing is drawn, not even the title.
    val plot = chartPlot(s) ?: return
    Text(
        "${s.title}: ${plot.label(plot.min)} … ${plot.label(plot.max)}",
        style = MaterialTheme.typography.labelMedium,
        color = DS.textPrimary(isDark),
    )
    val frame = DS.border(isDark)
    val boundColor = DS.red600
    Canvas(Modifier.fillMaxWidth().height(140.dp).padding(vertical = 4.dp)) {
        // The line is inset by 8px on each side horizontally; vertically it uses the full canvas
        // height.
        val padL = 8f
        val plotW = size.width - 2 * padL
        val idxToX = ReportChartIdxToX(padL, plotW, s.values.size)
        // plot.max maps to the top and plot.min to the bottom; a value halfway between them lands
        // at half the height.
        fun y(v: Double) = size.height * ((plot.max - v) / (plot.max - plot.min)).toFloat()
        drawRect(frame, style = Stroke(1f))
        // Each bound is a dashed line, 8px on and 6px off, across the plot width.
        plot.bounds.forEach { (v, _) ->
            drawLine(boundColor, Offset(padL, y(v)), Offset(padL + plotW, y(v)), 1.5f,
                pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)))
        }
        // Each segment is a list of value indexes drawn as its own path, so separate segments are
        // not joined to each other.
        plot.segments.forEach { seg ->
            val path = Path()
            seg.forEachIndexed { k, i ->
                if (k == 0) path.moveTo(idxToX(i), y(s.values[i])) else path.lineTo(idxToX(i), y(s.values[i]))
            }
            drawPath(path, color, style = Stroke(1.5f))
        }
    }
}

/** The data table: number and time headers sort, values outside the thresholds in red. */
@Composable
private fun ReportDataTable(
    content: ReportContent,
    data: DeviceData,
    hazThresholds: List<com.garvimex.reports.HazardThreshold>,
    sort: ReportDataTableSortState,
    isDark: Boolean,
    onSort: (ReportDataTableSortState) -> Unit,
) {
    // Row numbers are given before sorting, so a measurement keeps its number in either order; any
    // key other than "time" sorts by number.
    val rows = remember(content, sort) {
        val comparator = when (sort.key) {
            "time" -> if (sort.ascending) TimeAscendingComparator() else TimeDescendingComparator()
            else -> if (sort.ascending) RowNoAscendingComparator() else RowNoDescendingComparator()
        }
        content.rows.mapIndexed { i, r -> ReportDataTableRow(i + 1, r) }.sortedWith(comparator)
    }
    // Raw channel indexes; the thresholds are looked up by raw index, and a missing one becomes
    // null.
    val raws = content.channels.map { it.first }
    // The 2PT flag only decides whether absent values show "n/a" or a dash.
    val rowItem = ReportDataTableRowItem(
        rows, content.channels.map { it.second }, isDark, raws.map { hazThresholds.getOrNull(it) },
        data.deviceType == com.garvimex.device.DeviceType.ECLERK_M_2PT, data.deviceType, raws,
    )
    // Only the column currently sorted gets an arrow.
    fun arrow(key: String) = if (sort.key == key) (if (sort.ascending) " ▲" else " ▼") else ""
    Row(Modifier.fillMaxWidth().background(DS.container(isDark)).padding(horizontal = 14.dp, vertical = 8.dp)) {
        val style = MaterialTheme.typography.labelMedium
        Text("№" + arrow("no"), Modifier.width(48.dp).clickable { onSort(sort.toggled("no")) }, style = style,
            fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        Text(loc("Время", "Time") + arrow("time"), Modifier.weight(1.6f).clickable { onSort(sort.toggled("time")) },
            style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        // The header titles are cut to the number of channel columns that each row draws.
        content.columnTitles(compact = true).take(raws.size).forEach {
            Text(it, Modifier.weight(1f), style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        }
    }
    LazyColumn(Modifier.fillMaxSize()) {
        // The key is the row number, which is unique because it is assigned as i + 1.
        items(rows.size, ReportDataTableRowKey({ _, r -> r.rowNo }, rows), ReportDataTableRowContentType(rows)) { idx ->
            rowItem.invoke(this, idx)
        }
    }
}

/**
 * Clicking the sorted column flips its direction; clicking another column sorts by it ascending.
 */
private fun ReportDataTableSortState.toggled(k: String) =
    if (key == k) copy(ascending = !ascending) else ReportDataTableSortState(k, true)

/** Rows with a value outside its hazard threshold. */
@Composable
private fun ReportViolations(
    content: ReportContent,
    data: DeviceData,
    hazThresholds: List<com.garvimex.reports.HazardThreshold>,
    isDark: Boolean,
) {
    // A row can appear in several violations, so distinct lists it once and the count above can
    // exceed the rows shown.
    val rows = remember(content) { content.violations.map { it.row }.distinct() }
    val raws = content.channels.map { it.first }
    Text(
        loc("Нарушений", "Violations") + ": ${content.violations.size}",
        style = MaterialTheme.typography.labelMedium,
        color = if (rows.isEmpty()) DS.textMuted(isDark) else DS.red600,
    )
    Row(Modifier.fillMaxWidth().background(DS.container(isDark)).padding(horizontal = 10.dp, vertical = 6.dp)) {
        val style = MaterialTheme.typography.labelMedium
        Text(loc("Время", "Time"), Modifier.weight(2f), style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        content.columnTitles(compact = true).take(raws.size).forEach {
            Text(it, Modifier.weight(1f), style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        }
    }
    val item = ViolationRowItem(rows, isDark, rows, content.channels.map { it.second }, raws,
        raws.map { hazThresholds.getOrNull(it) }, data)
    LazyColumn(Modifier.fillMaxSize()) {
        items(rows.size) { idx -> item(this, idx) }
    }
}

/** The logger's session list with a checkbox each; "Load" loads the checked ones. */
@Composable
private fun ReportSessionPicker(
    count: Int,
    label: (Int) -> String,
    initial: Set<Int>,
    isDark: Boolean,
    onLoad: (Set<Int>) -> Unit,
    onDismiss: (Set<Int>) -> Unit,
) {
    // The dialog leaves composition when closed, so each opening starts again from initial.
    var sel by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = { onDismiss(sel) },
        title = { Text(loc("Сессии в отчёте", "Sessions in report")) },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // "All" shows as active only when every session is checked and the list is not
                    // empty.
                    SettingsToggleChip(loc("Все", "All"), sel.size == count && count > 0, { sel = (0 until count).toSet() }, isDark)
                    SettingsToggleChip(loc("Сброс", "None"), sel.isEmpty(), { sel = emptySet() }, isDark)
                }
                if (count == 0) Text(loc("Список сессий пуст", "No sessions"), color = DS.textMuted(isDark))
                Column(Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState())) {
                    for (i in 0 until count) {
                        // Checking adds the session index and unchecking removes it; load stays
                        // disabled while nothing is checked.
                        CheckRow(label(i), i in sel, isDark) { sel = if (it) sel + i else sel - i }
                    }
                }
            }
        },
        confirmButton = { PrimaryButton(loc("Загрузить данные", "Load data"), { onLoad(sel) }, enabled = sel.isNotEmpty()) },
        dismissButton = { SecondaryButton(loc("Закрыть", "Close"), { onDismiss(sel) }, isDark) },
    )
}
