/*
 * Exports an online report to PDF: builds report settings from the dialog's current state, asks
 * the user where to save, then writes the PDF off the main thread. Progress runs one way through
 * these steps. Success tries to open the file, reports its name and closes the dialog. A cancelled
 * pick or a failed export leaves a message in exportError and keeps the dialog open.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportOnlineReportPdf(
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
    onDismiss: () -> Unit
) {
    // Cleared first so that a message from an earlier attempt does not stay on screen during or
    // after a retry.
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
        includeDerivedAbsoluteHumidity
    )
    // The name is built from docName as it is now, so later edits to the field do not change it.
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "pdf")
    // The save dialog has to be shown on the UI thread
    val out = withContext(Dispatchers.Main) { pickReportFile(suggested) }
    // A null file means nothing was chosen, so export stops before any PDF work is done.
    if (out == null) { exportError.value = "Сохранение отменено"; return }
    // Exceptions from the export are caught here rather than thrown to the caller, and a fixed
    // message is used when the exception has none.
    runCatching {
        // PDF generation runs on the Default dispatcher so the UI thread stays responsive while
        // the file is written.
        withContext(Dispatchers.Default) { exportReportPdf(reportData, settings, out) }
    }.onSuccess {
        tryOpenExportedReport(out)
        onExported("PDF: ${out.name}")
        onDismiss()
    }.onFailure { exportError.value = it.message ?: "Ошибка PDF" }
}
