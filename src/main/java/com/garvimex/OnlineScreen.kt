/*
 * Shows the connected logger's polled samples as they arrive and exports them as reports.
 * OnlineScreen collects the manager's flows for the device, history, phase, active flag, poll
 * interval and thresholds, and turns the history into LivePoint samples. It builds one
 * ChannelFilter per raw channel from the filter panel's text fields and passes the same filters to
 * the charts, the table, the threshold line and the export dialog, so one typed bound changes all
 * of them. OnlineCharts and each OnlineChart share the zoom map and write the wheel window back
 * into it. An export passes two checks: onlineExportRefusal before the dialog opens, then the
 * dialog's two-sample check on the cut interval before onlineReportData builds the report.
 */
package com.garvimex

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FilterList
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.isChannelNA
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.DerivedHygroConfig
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.DangerButton
import com.garvimex.theme.LabeledField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import com.garvimex.theme.SectionTitle
import com.garvimex.theme.SettingsToggleChip
import com.garvimex.theme.SubSectionTitle
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** Why an export of [points] samples is refused: still polling, or fewer than two samples; null when it may run. */
internal fun onlineExportRefusal(active: Boolean, points: Int): TrKey? = when {
    // Checked before the sample count, so a running poll with no samples still gets the running
    // error: (true, 0) gives ONLINE_EXPORT_ERR_RUNNING.
    active -> TrKey.ONLINE_EXPORT_ERR_RUNNING
    // A report needs a first and a last sample, so 0 or 1 points are refused and 2 pass.
    points < 2 -> TrKey.ONLINE_EXPORT_ERR_NO_DATA
    else -> null
}

/** A typed bound: a number with "." or ","; null when blank or not a number. */
internal fun parseOnlineBound(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/** True when [v] lies outside this filter's bounds; never for a missing or sensor-absent value. */
internal fun ChannelFilter?.marks(v: Double, type: DeviceType): Boolean =
    this != null && !isChannelNA(v, type) && violatesHazard(HazardThreshold(min, max), v)

/** Per raw channel, how many of [points] lie outside its bounds in [filters]. */
internal fun onlineViolationCounts(points: List<LivePoint>, filters: List<ChannelFilter>, type: DeviceType): List<Int> =
    filters.mapIndexed { raw, f -> points.count { f.marks(it.values.getOrElse(raw) { Double.NaN }, type) } }

/**
 * The samples as report data: one session from the first to the last sample, one array per raw
 * channel of [type] (NaN where a sample lacks the channel).
 */
internal fun onlineReportData(type: DeviceType, points: List<LivePoint>): DeviceData {
    // points must not be empty, because first() and last() below throw on an empty list; the
    // export path only reaches this with at least two samples.
    val n = points.size
    // The channel count comes from the device type, not from the samples, so a sample with fewer
    // values only yields NaN entries in the arrays.
    val channels = type.uiChannelEntries().size
    // memorySize counts two per channel per sample: 3 channels and 10 samples give 60.
    val session = SessionInfo(
        startDateTime = Instant.ofEpochMilli(points.first().time),
        endDateTime = Instant.ofEpochMilli(points.last().time),
        measuresCount = n.toLong(),
        memorySize = 2L * channels * n,
        addressRanges = emptyList(),
    )
    // The arrays are channel-major: array c holds channel c of every sample, in sample order.
    return DeviceData.onlineSnapshot(type, session, List(channels) { c ->
        DoubleArray(n) { points[it].values.getOrElse(c) { Double.NaN } }
    })
}

/** "N s" or "N min" for a period in seconds. */
private fun periodText(seconds: Int, en: Boolean): String = when {
    // Only whole minutes switch to minutes: 120 gives "2 min", 90 gives "90 s", and 0 fails the
    // positive test and gives "0 s".
    seconds > 0 && seconds % 60 == 0 -> "${seconds / 60} " + if (en) "min" else "мин"
    else -> "$seconds " + if (en) "s" else "с"
}

/**
 * Live monitoring of the connected logger: start, pause, resume, stop and save, clear; the samples
 * in one chart or one per channel (derived Td / AH included), newest first in a table, checked
 * against the bounds of the "filter and parameters" panel; and the export of the buffer as an
 * XLSX, HTML, CSV or PDF report.
 */
@Composable
fun OnlineScreen() {
    val manager = DeviceService.manager
    val isDark = LocalThemeIsDark.current.value
    val appLang = LocalAppLanguage.current
    val en = appLang == AppLanguage.EN
    // collectAsState turns each flow into state, so every new value from the manager recomposes
    // the screen.
    val device by manager.connectedDevice.collectAsState()
    val history by manager.onlineHistory.collectAsState()
    val phase by manager.onlineMonitoringPhase.collectAsState()
    val active by manager.onlineMonitoringActiveForActiveDevice.collectAsState()
    // Kept as the State object, not its value, because the start coroutine receives the State
    // itself.
    val pollInterval = manager.onlinePollIntervalSec.collectAsState()
    val thresholds by manager.chartViolationThresholds.collectAsState()
    val scope = rememberCoroutineScope()

    // Copied to a local so the non-null smart cast holds for the rest of the function; with no
    // device only the two hint lines are composed.
    val dev = device
    if (dev == null) {
        Column(Modifier.fillMaxSize(), Arrangement.Center, Alignment.CenterHorizontally) {
            Text(t(TrKey.ONLINE_NO_DEVICE), style = MaterialTheme.typography.titleMedium, color = DS.textPrimary(isDark))
            Text(t(TrKey.ONLINE_NO_DEVICE_HINT), color = DS.textMuted(isDark))
        }
        return
    }
    val type = dev.type
    // Cached per type and language, since the display names depend on the language.
    val channels = remember(type, appLang) { onlineDisplayChannels(type, appLang) }
    val rawCount = type.uiChannelEntries().size
    // Rebuilt only when the history list instance changes, not on every recomposition.
    val points = remember(history) { history.map { LivePoint(it.index, it.values, it.time) } }

    // "Filter and parameters": shown channels and the bounds of each raw channel.
    val panelVisible = remember { mutableStateOf(false) }
    // Keyed on type, so connecting another device type resets visibility and bounds; derived
    // channels start hidden and raw ones start shown.
    val shown = remember(type) { mutableStateListOf(*channels.map { !it.isDerived }.toTypedArray()) }
    // One text per raw channel, indexed by raw channel; blank means no bound on that side.
    val minText = remember(type) { mutableStateListOf(*Array(rawCount) { "" }) }
    val maxText = remember(type) { mutableStateListOf(*Array(rawCount) { "" }) }
    // Runs again for each new device type or threshold list.
    LaunchedEffect(type, thresholds) {
        // The logger's thresholds fill the bounds not typed yet.
        thresholds.take(rawCount).forEachIndexed { i, thr ->
            if (minText[i].isEmpty()) minText[i] = thr.min?.toString() ?: ""
            // Only empty fields are filled, so a bound the user typed survives a threshold update.
            // A field the user cleared is filled again the next time the thresholds change.
            // take(rawCount) keeps i inside the text lists.
            if (maxText[i].isEmpty()) maxText[i] = thr.max?.toString() ?: ""
        }
    }
    // Rebuilt on every recomposition from the texts, so a typed bound reaches the charts, the
    // table and the counts at once; text that is not a number gives an open side.
    val filters = List(rawCount) { ChannelFilter(parseOnlineBound(minText[it]), parseOnlineBound(maxText[it])) }
    // getOrElse treats a display index missing from the visibility list as shown.
    val visibleChannels = channels.filterIndexed { i, _ -> shown.getOrElse(i) { true } }

    var chartMode by remember { mutableStateOf(OnlineChartMode.COMBINED) }
    var syncWheel by remember { mutableStateOf(true) }
    // Samples shown per chart (key: series index, -1 the combined chart); none = all.
    val zoom = remember { mutableStateMapOf<Int, Int>() }
    // Holds the start error text; the State itself goes into the start coroutine, which can write
    // the error back.
    val onlineError = remember { mutableStateOf("") }
    var showStopDialog by remember { mutableStateOf(false) }
    var showExport by remember { mutableStateOf(false) }
    var exportStatus by remember { mutableStateOf("") }
    var exportTone by remember { mutableStateOf(ExportStatusTone.NEUTRAL) }
    val toolbarScroll = rememberScrollState()

    // Runs on first composition and on each change of active: it opens the filter panel when
    // polling becomes active and scrolls the toolbar back to its first button, whose label depends
    // on active.
    LaunchedEffect(active) {
        if (active) showPanelOnStart(panelVisible)
        scrollToolbarToStart(toolbarScroll)
    }

    // Used by Start, Resume and the banner's Resume. It clears the previous error first, then runs
    // the start on Dispatchers.Default rather than the UI thread.
    fun start() {
        onlineError.value = ""
        scope.launch(Dispatchers.Default) { startOnlineMonitoringFromScreen(manager, appLang, pollInterval, onlineError) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Header: title and status, then the toolbar.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.widthIn(min = 200.dp)) {
                Text(
                    t(TrKey.ONLINE_MONITORING_TITLE),
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    color = DS.textPrimary(isDark),
                )
                // Covers every phase; only Idle shows no sample count.
                val status = when (phase) {
                    OnlineMonitoringPhase.Active -> t(TrKey.ONLINE_STATUS_ACTIVE_POINTS, points.size)
                    OnlineMonitoringPhase.PausedOpenSession -> t(TrKey.ONLINE_STATUS_PAUSED_POINTS, points.size)
                    OnlineMonitoringPhase.StoppedSaved -> t(TrKey.ONLINE_STATUS_SAVED_POINTS, points.size)
                    OnlineMonitoringPhase.StoppedWithBuffer -> t(TrKey.ONLINE_STATUS_STOPPED_POINTS, points.size)
                    OnlineMonitoringPhase.Idle -> t(TrKey.ONLINE_STATUS_STOPPED)
                }
                // Green only while polling is active.
                Text(status, style = MaterialTheme.typography.bodySmall, color = if (active) DS.green600 else DS.textMuted(isDark))
            }
            Spacer(Modifier.width(12.dp))
            Row(
                Modifier.weight(1f).horizontalScroll(toolbarScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // One slot, three meanings: Stop (through the dialog) while active, Resume while
                // the session is paused and open, otherwise a fresh Start.
                when {
                    active -> DangerButton(t(TrKey.ONLINE_STOP), { showStopDialog = true }, isDark)
                    phase == OnlineMonitoringPhase.PausedOpenSession -> PrimaryButton(t(TrKey.ONLINE_RESUME), ::start)
                    else -> PrimaryButton(t(TrKey.ONLINE_START), ::start)
                }
                // Disabled while polling, and with an empty buffer where there is nothing to
                // clear.
                SecondaryButton(t(TrKey.ONLINE_CLEAR), { manager.clearOnlineHistory() }, isDark, enabled = !active && points.isNotEmpty())
                Text(t(TrKey.ONLINE_CHART_PREFIX), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark))
                val combined = chartMode == OnlineChartMode.COMBINED
                SettingsToggleChip(
                    t(if (combined) TrKey.ONLINE_CHART_COMBINED_SEL else TrKey.ONLINE_CHART_COMBINED),
                    combined, { chartMode = OnlineChartMode.COMBINED }, isDark,
                )
                SettingsToggleChip(
                    t(if (!combined) TrKey.ONLINE_CHART_SPLIT_SEL else TrKey.ONLINE_CHART_SPLIT),
                    !combined, { chartMode = OnlineChartMode.SPLIT }, isDark,
                )
                // Wheel sync only matters when each channel has its own chart, so the chip is
                // hidden in combined mode.
                if (!combined) SettingsToggleChip(t(TrKey.ONLINE_SYNC_WHEEL), syncWheel, { syncWheel = !syncWheel }, isDark)
                IconButton({ panelVisible.value = !panelVisible.value }) {
                    Icon(
                        Icons.Filled.FilterList,
                        contentDescription = t(TrKey.ONLINE_FILTER_A11Y),
                        tint = if (panelVisible.value) DS.blue600 else DS.textMuted(isDark),
                    )
                }
                // The refusal is checked before the dialog opens: a refusal shows its reason in
                // red in the status line and the dialog stays closed, while opening clears any
                // earlier status.
                SecondaryButton(t(TrKey.ONLINE_EXPORT_REPORT), {
                    val refusal = onlineExportRefusal(active, points.size)
                    if (refusal != null) {
                        exportStatus = I18n.string(appLang, refusal)
                        exportTone = ExportStatusTone.ERROR
                    } else {
                        exportStatus = ""
                        showExport = true
                    }
                }, isDark)
            }
        }

        // Poll rate with its explanation on hover.
        val showTip = remember { mutableStateOf(false) }
        // Pointer position inside the caption, written by the hover loop; the popup is placed 12
        // px right and 16 px below it so the cursor does not cover the tip.
        val tipLocal = remember { mutableStateOf(Offset.Zero) }
        Box {
            Text(
                t(TrKey.ONLINE_POLL_RATE_CAPTION, periodText(pollInterval.value, en)),
                Modifier.pointerInput(Unit) { awaitPointerEventScope { hoverTooltipPointerLoop(showTip, tipLocal) } },
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark),
            )
            if (showTip.value) {
                // The tip shows the logger's own recording period next to the poll interval.
                Popup(offset = IntOffset(tipLocal.value.x.toInt() + 12, tipLocal.value.y.toInt() + 16)) {
                    Text(
                        t(TrKey.ONLINE_POLL_RATE_TOOLTIP, periodText(dev.config.period and 0xFFFF, en), periodText(pollInterval.value, en)),
                        Modifier.widthIn(max = 360.dp)
                            .background(DS.surface(isDark), RoundedCornerShape(6.dp))
                            .padding(10.dp),
                        style = MaterialTheme.typography.bodySmall,
                        color = DS.textPrimary(isDark),
                    )
                }
            }
        }

        // The banner's finalize action is the same call as the stop dialog's finalize: stop with
        // the session saved.
        OnlinePhaseBanner(phase, active, points.size, isDark, ::start) { manager.stopOnlineMonitoring(true) }
        // Only a start failure writes this text; start() clears it again.
        if (onlineError.value.isNotEmpty()) Text(onlineError.value, style = MaterialTheme.typography.bodySmall, color = DS.red600)
        if (exportStatus.isNotEmpty()) {
            Text(
                exportStatus,
                style = MaterialTheme.typography.bodySmall,
                color = when (exportTone) {
                    ExportStatusTone.SUCCESS -> DS.green600
                    ExportStatusTone.ERROR -> DS.red600
                    ExportStatusTone.NEUTRAL -> DS.textMuted(isDark)
                },
            )
        }

        // Thresholds line.
        val counts = onlineViolationCounts(points, filters, type)
        // counts has one entry per raw channel, in the order of filters. With counts [3, 0] the
        // total is 3 and only the first channel is named, as "<name>: 3".
        val total = counts.sum()
        Text(
            when {
                // A single bound on any channel switches the line from "no bounds" to a count,
                // even when nothing breaks it.
                filters.none { it.min != null || it.max != null } -> t(TrKey.ONLINE_THR_NO_BOUNDS)
                total == 0 -> t(TrKey.ONLINE_THR_CLEAR)
                else -> t(
                    TrKey.ONLINE_THR_VIOLATIONS,
                    counts.withIndex().filter { it.value > 0 }.joinToString { "${channels[it.index].chartShortName}: ${it.value}" },
                    total.toString(),
                )
            },
            style = MaterialTheme.typography.bodySmall,
            color = if (total > 0) DS.red600 else DS.textMuted(isDark),
        )

        // The charts and the table share the left column equally, and the panel takes a fixed 300
        // dp on the right.
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                AppCard(isDark, Modifier.fillMaxWidth().weight(1f)) {
                    OnlineCharts(points, visibleChannels, type, filters, chartMode, syncWheel, zoom, active, isDark)
                }
                AppCard(isDark, Modifier.fillMaxWidth().weight(1f)) {
                    OnlineLiveTable(points, visibleChannels, type, filters, isDark)
                }
            }
            if (panelVisible.value) {
                AppCard(isDark, Modifier.width(300.dp).fillMaxHeight()) {
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        SectionTitle(loc("Фильтр и параметры", "Filter and parameters"), isDark)
                        // i is the display index used for visibility; raw is the device channel
                        // index used for the bound texts and filters.
                        channels.forEachIndexed { i, ch ->
                            CheckRow(ch.name, shown[i], isDark) { shown[i] = it }
                            // Derived channels get only a visibility box, because bounds exist
                            // only per raw channel.
                            if (!ch.isDerived) {
                                val raw = ch.rawDeviceChannelIndex
                                Row(Modifier.fillMaxWidth().padding(start = 12.dp, bottom = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                    LabeledField("${ch.chartShortName} ${t(TrKey.COMMON_MIN)}", minText[raw], { minText[raw] = it }, isDark, Modifier.weight(1f))
                                    LabeledField("${ch.chartShortName} ${t(TrKey.COMMON_MAX)}", maxText[raw], { maxText[raw] = it }, isDark, Modifier.weight(1f))
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // An outside click or Cancel only closes the dialog and leaves polling running.
    if (showStopDialog) {
        AlertDialog(
            onDismissRequest = { showStopDialog = false },
            title = { Text(t(TrKey.ONLINE_STOP)) },
            text = {
                Text(loc(
                    "Приостановить опрос (прибор продолжит запись) или завершить сессию и сохранить её в памяти прибора?",
                    "Pause polling (the device keeps logging) or finish the session and save it in the device memory?",
                ))
            },
            confirmButton = {
                PrimaryButton(t(TrKey.ONLINE_ACTION_FINALIZE_SESSION), {
                    showStopDialog = false
                    // true ends the session and saves it, as the confirm label says.
                    manager.stopOnlineMonitoring(true)
                })
            },
            dismissButton = {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    SecondaryButton(t(TrKey.ONLINE_STOP_DIALOG_PAUSE), {
                        showStopDialog = false
                        // false only pauses polling; the prompt tells the user that the device
                        // keeps logging.
                        manager.stopOnlineMonitoring(false)
                    }, isDark)
                    SecondaryButton(t(TrKey.SETTINGS_CANCEL), { showStopDialog = false }, isDark)
                }
            },
        )
    }

    // The dialog is composed only while showExport is set, so its remembered fields start fresh
    // each time it opens. A successful export turns the status line green.
    if (showExport) {
        OnlineExportDialog(dev, points, filters, isDark, onExported = {
            exportStatus = it
            exportTone = ExportStatusTone.SUCCESS
        }) { showExport = false }
    }
}

/** The banner of the monitoring phase: open session on the device, stopped buffer, saved session. */
@Composable
private fun OnlinePhaseBanner(
    phase: OnlineMonitoringPhase,
    active: Boolean,
    points: Int,
    isDark: Boolean,
    onResume: () -> Unit,
    onFinalize: () -> Unit,
) {
    // Each banner is a full-width column tinted with its colour at 15% alpha.
    @Composable
    fun banner(color: Color, content: @Composable ColumnScope.() -> Unit) =
        Column(
            Modifier.fillMaxWidth().background(color.copy(alpha = 0.15f), RoundedCornerShape(8.dp)).padding(10.dp),
            content = content,
        )
    val textColor = DS.textPrimary(isDark)
    // Order matters: the three phase cases come first, and the last case is only an active poll
    // with no sample yet. Any other case shows no banner.
    when {
        phase == OnlineMonitoringPhase.PausedOpenSession -> banner(DS.Amber500) {
            Text(t(TrKey.ONLINE_BANNER_OPEN_SESSION, points), color = textColor)
            Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                PrimaryButton(t(TrKey.ONLINE_RESUME), onResume)
                SecondaryButton(t(TrKey.ONLINE_ACTION_FINALIZE_SESSION), onFinalize, isDark)
            }
        }
        phase == OnlineMonitoringPhase.StoppedWithBuffer -> banner(DS.Blue400) {
            Text(t(TrKey.ONLINE_BANNER_STOPPED_BUFFER, points), color = textColor)
        }
        phase == OnlineMonitoringPhase.StoppedSaved -> banner(DS.Green600) {
            Text(t(TrKey.ONLINE_BANNER_SAVED), color = textColor, fontWeight = FontWeight.SemiBold)
            Text(t(TrKey.ONLINE_BANNER_SAVED_HINT), color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
        }
        active && points == 0 -> banner(DS.Blue400) { Text(t(TrKey.ONLINE_WAIT_DEVICE_ON), color = textColor) }
    }
}

/** The live chart: one with every shown channel, or one per channel; the mouse wheel zooms in on the newest samples. */
@Composable
private fun ColumnScope.OnlineCharts(
    points: List<LivePoint>,
    channels: List<OnlineDisplayChannel>,
    type: DeviceType,
    filters: List<ChannelFilter>,
    mode: OnlineChartMode,
    syncWheel: Boolean,
    zoom: MutableMap<Int, Int>,
    active: Boolean,
    isDark: Boolean,
) {
    val combined = mode == OnlineChartMode.COMBINED
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            t(TrKey.ONLINE_CHART_READINGS),
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = DS.textPrimary(isDark),
        )
        // The auto button appears only when there is a chart to zoom; clearing the map resets
        // every chart to all samples.
        if (points.size >= 2) {
            SecondaryButton(t(if (combined) TrKey.ONLINE_AUTO else TrKey.ONLINE_AUTO_ALL), { zoom.clear() }, isDark)
        }
    }
    when {
        // With no samples at all, the hint depends on whether polling waits for the device or has
        // not started.
        points.isEmpty() -> Text(
            t(if (active) TrKey.ONLINE_WAIT_DEVICE_ON else TrKey.ONLINE_PRESS_START_HINT),
            color = DS.textMuted(isDark),
        )
        // A single sample cannot be drawn, because the x scale divides by the sample count minus
        // one.
        points.size < 2 -> Text(
            t(if (combined) TrKey.ONLINE_CHART_NEED_COMBINED else TrKey.ONLINE_CHART_NEED_SPLIT),
            color = DS.textMuted(isDark),
        )
        // The combined chart's window is stored under key -1; a missing key reads as 0, which
        // means all samples.
        combined -> OnlineChart(points, channels, type, filters, zoom[-1] ?: 0, isDark, Modifier.fillMaxWidth().weight(1f)) {
            zoom[-1] = it
        }
        else -> Column(Modifier.fillMaxWidth().weight(1f).verticalScroll(rememberScrollState())) {
            channels.forEach { ch ->
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Spacer(Modifier.weight(1f))
                    // Removes only this chart's window, unlike the header button, which clears
                    // them all.
                    SecondaryButton(t(TrKey.ONLINE_AUTO), { zoom.remove(ch.dataSeriesIndex) }, isDark)
                }
                // With sync on, a wheel turn on any chart sets the same window on every visible
                // chart; otherwise only on this one.
                OnlineChart(points, listOf(ch), type, filters, zoom[ch.dataSeriesIndex] ?: 0, isDark, Modifier.fillMaxWidth().height(160.dp)) { w ->
                    if (syncWheel) channels.forEach { zoom[it.dataSeriesIndex] = w } else zoom[ch.dataSeriesIndex] = w
                }
            }
        }
    }
}

/**
 * One chart of [channels] over the newest [window] samples (0 = all): the first channel's kind on
 * the left axis, the others on the right, a single channel's bounds dashed in red.
 */
@Composable
private fun OnlineChart(
    points: List<LivePoint>,
    channels: List<OnlineDisplayChannel>,
    type: DeviceType,
    filters: List<ChannelFilter>,
    window: Int,
    isDark: Boolean,
    modifier: Modifier,
    onWindow: (Int) -> Unit,
) {
    // A window is used only when it lies between 2 and size - 1, so 0, 1 or a value of size or
    // more show everything. With 50 samples and window 20, the view is the newest 20.
    val view = if (window in 2 until points.size) points.takeLast(window) else points
    // A raw channel's sensor-absent marker becomes NaN, so it breaks the line and stays out of the
    // axis range; derived values are kept as computed.
    val series = channels.map { ch ->
        DoubleArray(view.size) { i ->
            ch.valueIn(view[i].values, type).let { v -> if (!ch.isDerived && isChannelNA(v, type)) Double.NaN else v }
        }
    }
    // The left axis takes the first channel's kind; channels of that kind share leftRange and all
    // the others share rightRange.
    val left = channels.firstOrNull()?.type
    fun range(which: (OnlineDisplayChannel) -> Boolean): ClosedFloatingPointRange<Double>? {
        val vals = channels.indices.filter { which(channels[it]) }.flatMap { series[it].filter { v -> !v.isNaN() } }
        // Null when the group has no numbers; the channels of that group are then not drawn.
        if (vals.isEmpty()) return null
        val lo = vals.min()
        val hi = vals.max()
        // At least half a unit each side, so that the last digit's jitter does not fill the chart.
        val pad = maxOf((hi - lo) * 0.05, 0.5)
        return (lo - pad)..(hi + pad)
    }
    val leftRange = range { it.type == left }
    val rightRange = range { it.type != left }
    val frame = DS.border(isDark)
    val boundColor = DS.red600
    Canvas(
        modifier.padding(vertical = 4.dp).pointerInput(points.size, window) {
            awaitPointerEventScope {
                while (true) {
                    val e = awaitPointerEvent()
                    // Only wheel events are handled; moves and clicks are skipped and not
                    // consumed.
                    if (e.type != PointerEventType.Scroll) continue
                    val dy = e.changes.first().scrollDelta.y
                    val cur = if (window in 2 until points.size) window else points.size
                    // From 100 samples shown, wheel down gives 100 * 5 / 4 + 1 = 126, and wheel up
                    // gives 80. The result is kept within 2..size.
                    val next = (if (dy > 0) cur * 5 / 4 + 1 else cur * 4 / 5).coerceIn(2, points.size)
                    // A window that reaches the full size is stored as 0, so the chart follows the
                    // whole buffer as it grows.
                    onWindow(if (next >= points.size) 0 else next)
                    e.changes.forEach { it.consume() }
                }
            }
        },
    ) {
        drawRect(frame, style = Stroke(1f))
        // x() divides by view.size - 1, so fewer than two samples draw only the frame.
        if (view.size < 2) return@Canvas
        fun x(i: Int) = size.width * i / (view.size - 1)
        // The range's top maps to y 0 and its bottom to the height; values outside the range fall
        // off the canvas.
        fun y(v: Double, r: ClosedFloatingPointRange<Double>) =
            size.height * ((r.endInclusive - v) / (r.endInclusive - r.start)).toFloat()
        channels.forEachIndexed { k, ch ->
            val r = (if (ch.type == left) leftRange else rightRange) ?: return@forEachIndexed
            // Bounds are drawn only when a single raw channel is charted, since a combined chart
            // mixes scales; a bound outside the visible range is not drawn.
            if (channels.size == 1 && !ch.isDerived) {
                val f = filters.getOrNull(ch.rawDeviceChannelIndex)
                listOfNotNull(f?.min, f?.max).filter { it in r }.forEach { b ->
                    drawLine(boundColor, Offset(0f, y(b, r)), Offset(size.width, y(b, r)), 1.5f,
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 6f)))
                }
            }
            val path = Path()
            // The pen lifts at each NaN, so a missing value leaves a gap instead of a line across
            // it.
            var pen = false
            series[k].forEachIndexed { i, v ->
                if (v.isNaN()) {
                    pen = false
                } else if (pen) {
                    path.lineTo(x(i), y(v, r))
                } else {
                    path.moveTo(x(i), y(v, r))
                    pen = true
                }
            }
            drawPath(path, ch.color, style = Stroke(1.5f))
        }
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        channels.forEachIndexed { k, ch ->
            val last = series[k].lastOrNull { !it.isNaN() }
            Text(
                "● ${ch.chartShortName}: " + (last?.let { ch.formatValue(it, type) } ?: t(TrKey.ONLINE_SENSOR_DISCONNECTED)),
                style = MaterialTheme.typography.labelSmall,
                color = ch.color,
            )
        }
        Spacer(Modifier.weight(1f))
        listOfNotNull(leftRange, rightRange).forEach { r ->
            Text(
                String.format(Locale.ROOT, "%.1f … %.1f", r.start, r.endInclusive),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark),
            )
        }
    }
}

/** The samples newest first; the table follows the newest while scrolled to the top. */
@Composable
private fun OnlineLiveTable(
    points: List<LivePoint>,
    channels: List<OnlineDisplayChannel>,
    type: DeviceType,
    filters: List<ChannelFilter>,
    isDark: Boolean,
) {
    SubSectionTitle(t(TrKey.ONLINE_TABLE_TITLE), isDark)
    val listState = rememberLazyListState()
    val autoFollowTop = remember { mutableStateOf(true) }
    // snapshotFlow emits each change of the scroll position and drag state, and the collector
    // decides whether the table keeps following the top.
    LaunchedEffect(listState) {
        snapshotFlow {
            Triple(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset, listState.isScrollInProgress)
        }.collect(LiveTableScrollCollector(autoFollowTop))
    }
    // Keyed on the newest sample's index, so this fires once per new sample and jumps to the top
    // only while following.
    LaunchedEffect(points.lastOrNull()?.index) {
        if (autoFollowTop.value && points.isNotEmpty()) listState.scrollToItem(0)
    }
    val style = MaterialTheme.typography.bodySmall
    Row(Modifier.fillMaxWidth().background(DS.container(isDark)).padding(horizontal = 10.dp, vertical = 6.dp)) {
        Text(t(TrKey.ONLINE_COL_TIME), Modifier.weight(1.4f), style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        channels.forEach {
            Text(it.name, Modifier.weight(1f), style = style, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        }
    }
    val na = t(TrKey.COMMON_NA)
    LazyColumn(Modifier.fillMaxSize(), state = listState) {
        // asReversed lists the newest sample first; sample indexes are the item keys, so they must
        // be unique within the history.
        items(points.asReversed(), key = { it.index }) { p ->
            Row(Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 3.dp)) {
                Text(dateTimeString(Instant.ofEpochMilli(p.time)), Modifier.weight(1.4f), style = style, color = DS.textPrimary(isDark))
                channels.forEach { ch ->
                    val v = ch.valueIn(p.values, type)
                    // NaN counts as absent for any channel; the sensor-absent marker counts only
                    // for raw channels.
                    val absent = v.isNaN() || (!ch.isDerived && isChannelNA(v, type))
                    // Only raw channels are checked against bounds; a missing filter gives false
                    // through marks().
                    val outside = !ch.isDerived && filters.getOrNull(ch.rawDeviceChannelIndex).marks(v, type)
                    Text(
                        if (absent) na else ch.formatValue(v, type),
                        Modifier.weight(1f),
                        style = style,
                        fontWeight = if (outside) FontWeight.SemiBold else null,
                        color = if (outside) DS.red600 else DS.textPrimary(isDark),
                    )
                }
            }
        }
    }
}

/**
 * The export dialog: report texts, the interval (whole buffer, the last 1 / 3 / 6 hours or typed
 * times), channels, derived columns and sections; each format button writes the cut buffer.
 */
@Composable
private fun OnlineExportDialog(
    device: Device,
    points: List<LivePoint>,
    filters: List<ChannelFilter>,
    isDark: Boolean,
    onExported: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val appLang = LocalAppLanguage.current
    val type = device.type
    val scope = rememberCoroutineScope()
    val exportError = remember { mutableStateOf<String?>(null) }
    val docName = remember { mutableStateOf("") }
    val objName = remember { mutableStateOf("") }
    val orgName = remember { mutableStateOf("") }
    val executor = remember { mutableStateOf("") }
    val timeFilterEnabled = remember { mutableStateOf(false) }
    val timeFrom = remember { mutableStateOf("") }
    val timeTo = remember { mutableStateOf("") }
    var preset by remember { mutableStateOf(OnlineExportIntervalPreset.WHOLE_BUFFER) }
    val presetOverride = remember { mutableStateOf<String?>(null) }
    val includeSummary = remember { mutableStateOf(true) }
    val includeChart = remember { mutableStateOf(true) }
    val includeTable = remember { mutableStateOf(true) }
    val includeViolations = remember { mutableStateOf(true) }
    val includeDewPoint = remember { mutableStateOf(false) }
    val includeAbsHumidity = remember { mutableStateOf(false) }
    val entries = type.uiChannelEntries()
    // Every channel starts selected, and the selection resets when the device type changes.
    val channelSelected = remember(type) { mutableStateListOf(*Array(entries.size) { true }) }
    // Derived dew point and humidity columns are offered only for device types with a hygro
    // config.
    val canShowDerived = DerivedHygroConfig.forDeviceType(type) != null
    // A presetOverride that holds the custom marker forces CUSTOM, whatever preset says.
    val effective = if (presetOverride.value == REPORT_TIME_PRESET_CUSTOM) OnlineExportIntervalPreset.CUSTOM else preset
    // Recomputed on each recomposition, so the point count follows the chosen chip and the typed
    // times.
    val cut = cutOnlinePoints(points, effective, timeFrom.value, timeTo.value)

    // A fixed preset fills From and To with its window, which ends at the newest sample's time,
    // and clears them when there are no samples. CUSTOM keeps the typed times.
    fun choose(p: OnlineExportIntervalPreset) {
        preset = p
        presetOverride.value = if (p == OnlineExportIntervalPreset.CUSTOM) REPORT_TIME_PRESET_CUSTOM else null
        if (p != OnlineExportIntervalPreset.CUSTOM) {
            val w = points.lastOrNull()?.let { p.window(it.time) }
            timeFrom.value = w?.first ?: ""
            timeTo.value = w?.second ?: ""
        }
    }

    fun export(format: String) {
        // Checked again here because the chosen interval may hold fewer than two samples even when
        // the whole buffer passed.
        if (cut.size < 2) {
            exportError.value = I18n.string(appLang, TrKey.ONLINE_EXPORT_ERR_NO_DATA)
            return
        }
        // The whole buffer turns the time filter off; any other interval turns it on.
        timeFilterEnabled.value = effective != OnlineExportIntervalPreset.WHOLE_BUFFER
        val data = onlineReportData(type, cut)
        // Copied before launching, so later clicks on the checkboxes do not change an export
        // already running.
        val selected = channelSelected.toList()
        scope.launch {
            // Any format other than the three named ones goes to the PDF export.
            when (format) {
                "XLSX" -> exportOnlineReport(
                    device, exportError, selected, filters, canShowDerived, appLang, docName, objName, orgName,
                    executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart, includeTable,
                    includeViolations, includeDewPoint, includeAbsHumidity, data, onExported, onDismiss,
                )
                "HTML" -> exportOnlineHtmlReport(
                    device, exportError, selected, filters, canShowDerived, appLang, docName, objName, orgName,
                    executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart, includeTable,
                    includeViolations, includeDewPoint, includeAbsHumidity, data, onExported, onDismiss,
                )
                "CSV" -> exportOnlineReportCsv(
                    device, exportError, selected, filters, canShowDerived, appLang, docName, objName, orgName,
                    executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart, includeTable,
                    includeViolations, includeDewPoint, includeAbsHumidity, data, onExported, onDismiss,
                )
                else -> exportOnlineReportPdf(
                    device, exportError, selected, filters, canShowDerived, appLang, docName, objName, orgName,
                    executor, timeFilterEnabled, timeFrom, timeTo, includeSummary, includeChart, includeTable,
                    includeViolations, includeDewPoint, includeAbsHumidity, data, onExported, onDismiss,
                )
            }
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(t(TrKey.ONLINE_EXPORT_REPORT)) },
        text = {
            Column(Modifier.heightIn(max = 520.dp).verticalScroll(rememberScrollState())) {
                LabeledField(loc("Документ", "Document"), docName.value, { docName.value = it }, isDark)
                LabeledField(loc("Объект", "Object"), objName.value, { objName.value = it }, isDark)
                LabeledField(loc("Организация", "Organization"), orgName.value, { orgName.value = it }, isDark)
                LabeledField(loc("Исполнитель", "Executor"), executor.value, { executor.value = it }, isDark)
                SubSectionTitle(loc("Интервал", "Interval"), isDark)
                Row(Modifier.horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    val names = listOf(
                        loc("Весь буфер", "Whole buffer"), loc("1 ч", "1 h"), loc("3 ч", "3 h"), loc("6 ч", "6 h"),
                        loc("Свой", "Custom"),
                    )
                    // names is read by ordinal, so its order must match the order of the preset
                    // entries.
                    OnlineExportIntervalPreset.entries.forEach { p ->
                        SettingsToggleChip(names[p.ordinal], effective == p, { choose(p) }, isDark)
                    }
                }
                // The change handler also gets presetOverride, the state that decides whether
                // effective becomes CUSTOM.
                LabeledField(
                    loc("С", "From"), timeFrom.value,
                    PrepareReportPanelOnTimeFrom(timeFromCustomCallback(timeFrom), presetOverride), isDark,
                    placeholder = "dd.MM.yyyy HH:mm:ss",
                )
                LabeledField(
                    loc("По", "To"), timeTo.value,
                    PrepareReportPanelOnTimeTo(timeToCustomCallback(timeTo), presetOverride), isDark,
                    placeholder = "dd.MM.yyyy HH:mm:ss",
                )
                Text(
                    loc("Точек в отчёте", "Points in report") + ": ${cut.size}",
                    style = MaterialTheme.typography.bodySmall,
                    color = DS.textMuted(isDark),
                )
                ReportContentChecks(
                    entries, type, appLang, channelSelected, canShowDerived, includeDewPoint, includeAbsHumidity,
                    includeSummary, includeChart, includeTable, includeViolations, isDark,
                )
                exportError.value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = DS.red600) }
            }
        },
        confirmButton = {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Each button exports the same cut data in its own format.
                listOf("XLSX", "HTML", "CSV", "PDF").forEach { f -> PrimaryButton(f, { export(f) }) }
            }
        },
        dismissButton = { SecondaryButton(loc("Закрыть", "Close"), onDismiss, isDark) },
    )
}
