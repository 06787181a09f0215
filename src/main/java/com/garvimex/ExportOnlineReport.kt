package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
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
    // This clears any message from an earlier attempt so a retry does not show a stale error.
    exportError.value = null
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
    // The same extension is passed to the picker below, so the suggested name matches its filter.
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "xlsx")
    // The save dialog has to run on the UI thread
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(suggested, "xlsx", "Сохранить online-отчёт Excel")
    }
    // A null file means the user cancelled the dialog. It is reported as an error and onDismiss is
    // not called, so the dialog stays open.
    if (out == null) {
        exportError.value = "Сохранение отменено"
        return
    }
    // Any exception from writing the file is caught and shown in exportError rather than thrown. A
    // failure without a message falls back to the generic Excel text.
    runCatching {
        // The Excel file is written on Dispatchers.Default so the UI thread is not blocked.
        withContext(Dispatchers.Default) {
            ReportExporter.exportExcel(reportData, settings, out)
        }
    }.onSuccess {
        // This runs only after the file is fully written. The file is opened first, then the
        // export is reported, and the dialog closes last.
        out.tryOpenExportedReport()
        onExported("XLS: ${out.name}")
        onDismiss()
    }.onFailure { e ->
        exportError.value = e.message ?: "Ошибка Excel"
    }
}

/**
 * Сборка [com.garvimex.reports.ReportSettings] из состояния диалога, выбор файла и запись онлайн-отчёта в HTML.
 */
internal suspend fun exportOnlineReportHtml(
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
    exportError.value = null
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
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "html")
    // The save dialog has to run on the UI thread
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(suggested, "html", "Сохранить online-отчёт HTML")
    }
    // As with Excel, cancelling leaves the dialog open with an error shown.
    if (out == null) {
        exportError.value = "Сохранение отменено"
        return
    }
    // A write failure is caught here, and a message-less exception falls back to the HTML text.
    runCatching {
        withContext(Dispatchers.Default) {
            ReportExporter.exportHtml(reportData, settings, out)
        }
    }.onSuccess {
        out.tryOpenExportedReport()
        onExported("HTML: ${out.name}")
        onDismiss()
    }.onFailure { e ->
        exportError.value = e.message ?: "Ошибка HTML"
    }
}
