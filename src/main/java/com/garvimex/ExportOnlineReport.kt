/*
 * Exports an online device report to an Excel file from the export dialog's state. The suspend
 * entry point clears any earlier error and snapshots the dialog into ReportSettings. buildSettings
 * reads each MutableState once and passes plain values to buildOnlineReportSettings, which maps
 * them one-to-one onto ReportSettings fields. It then asks for a target file on the main
 * dispatcher and writes the workbook on the default dispatcher. Cancellation and failures come
 * back only through exportError, and success runs onExported, then onDismiss.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Сборка [com.garvimex.reports.ReportSettings] из состояния диалога, выбор файла и запись онлайн-отчёта в Excel.
 */
internal suspend fun exportOnlineReport(
    device: Device,
    exportError: MutableState<String?>,
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    reportData: DeviceData,
    onExported: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    // Cleared first so a message from an earlier attempt does not stay visible after a retry. The
    // cancel and failure paths below set it again.
    exportError.value = null
    // Built before the file dialog opens, so the report uses the dialog's values as they were when
    // export started. Edits made while the picker is open do not reach this export.
    val settings = buildSettings(
        channelSelected,
        channelFilters,
        canShowDerivedHygro,
        device,
        appLang,
        docName,
        objName,
        orgName,
        executor,
        timeFilterEnabled,
        timeFrom,
        timeTo,
        includeSummary,
        includeChart,
        includeTable,
        includeViolations,
        includeDerivedDewPoint,
        includeDerivedAbsoluteHumidity,
    )
    // The suggested file name is built from the "online" report kind, the current document name,
    // the device and the "xlsx" extension.
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "xlsx")
    // The save dialog has to run on the UI thread
    val out = withContext(Dispatchers.Main) {
        // The same "xlsx" extension is passed to the picker, along with the dialog title shown to
        // the user.
        pickSaveReportFile(suggested, "xlsx", "Сохранить online-отчёт Excel")
    }
    // A null from the picker counts as cancellation. It becomes a user-visible message, and
    // nothing is written.
    if (out == null) {
        exportError.value = "Сохранение отменено"
        return
    }
    // runCatching turns any exception thrown by the export into the onFailure branch. That branch
    // shows the exception's message, or "Ошибка Excel" when the message is null, and keeps the
    // dialog open.
    runCatching {
        // Building and writing the workbook on Dispatchers.Default keeps that work off the UI
        // thread while the coroutine waits for it.
        withContext(Dispatchers.Default) {
            ReportExporter.exportExcel(reportData, settings, out)
        }
    }.onSuccess {
        // The success steps run in order: open the written file, report the result, then close the
        // dialog.
        out.tryOpenExportedReport()
        // The text passed up is "XLS: " followed by the chosen file's name, for example "XLS:
        // report.xlsx".
        onExported("XLS: ${out.name}")
        onDismiss()
    }.onFailure { e ->
        exportError.value = e.message ?: "Ошибка Excel"
    }
}

/**
 * [ReportSettings] from the export dialog's state holders, read now: one [buildOnlineReportSettings]
 * for the XLSX, HTML and PDF exports.
 */
internal fun buildSettings(
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    device: Device?,
    appLang: AppLanguage,
    docName: MutableState<String>,
    objName: MutableState<String>,
    orgName: MutableState<String>,
    executor: MutableState<String>,
    timeFilterEnabled: MutableState<Boolean>,
    timeFrom: MutableState<String>,
    timeTo: MutableState<String>,
    includeSummary: MutableState<Boolean>,
    includeChart: MutableState<Boolean>,
    includeTable: MutableState<Boolean>,
    includeViolations: MutableState<Boolean>,
    includeDerivedDewPoint: MutableState<Boolean>,
    includeDerivedAbsoluteHumidity: MutableState<Boolean>,
): ReportSettings = buildOnlineReportSettings(
    channelSelected, channelFilters, canShowDerivedHygro, device, appLang,
    docName.value, objName.value, orgName.value, executor.value,
    timeFilterEnabled.value, timeFrom.value, timeTo.value,
    includeSummary.value, includeChart.value, includeTable.value, includeViolations.value,
    includeDerivedDewPoint.value, includeDerivedAbsoluteHumidity.value,
)

/** [ReportSettings] of an online report from the dialog's values. */
internal fun buildOnlineReportSettings(
    channelSelected: List<Boolean>,
    channelFilters: List<ChannelFilter>,
    canShowDerivedHygro: Boolean,
    device: Device?,
    appLang: AppLanguage,
    docName: String,
    objName: String,
    orgName: String,
    executor: String,
    timeFilterEnabled: Boolean,
    timeFrom: String,
    timeTo: String,
    includeSummary: Boolean,
    includeChart: Boolean,
    includeTable: Boolean,
    includeViolations: Boolean,
    includeDerivedDewPoint: Boolean,
    includeDerivedAbsoluteHumidity: Boolean,
): ReportSettings = ReportSettings(
    channelSelected = channelSelected,
    channelFilters = channelFilters,
    canShowDerivedHygro = canShowDerivedHygro,
    device = device,
    appLang = appLang,
    docName = docName,
    objName = objName,
    orgName = orgName,
    executor = executor,
    timeFilterEnabled = timeFilterEnabled,
    timeFrom = timeFrom,
    timeTo = timeTo,
    includeSummary = includeSummary,
    includeChart = includeChart,
    includeTable = includeTable,
    includeViolations = includeViolations,
    includeDerivedDewPoint = includeDerivedDewPoint,
    includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity,
)
