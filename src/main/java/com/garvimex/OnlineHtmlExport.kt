/*
 * Takes one HTML report export from the dialog's state to a saved file. It clears any earlier
 * error, reads the form's mutable fields into report settings, proposes a file name, then asks the
 * user for a destination on the main thread. Cancelling the picker or an exporter exception ends
 * the call with a message in the shared error state, and the dialog stays open. Only on success
 * does it try to open the file, report the exported name and dismiss.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportOnlineHtmlReport(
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
    // Reset first so that an earlier attempt's message does not linger after this one.
    exportError.value = null
    val settings = buildSettings(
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
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity
    )
    val suggested = ReportExportNaming.defaultReportFileName("online", docName.value, device, "html")
    // The save dialog has to be shown on the UI thread
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(
            suggested,
            "html",
            "Сохранить online-отчёт HTML"
        )
    } ?: run {
        // A null picker result means there is no destination, so nothing is written and the dialog
        // stays open with this message.
        exportError.value = "Сохранение отменено"
        return
    }
    // runCatching turns any exporter exception into a shown message instead of letting it escape
    // the coroutine.
    runCatching {
        withContext(Dispatchers.Default) { ReportExporter.exportHtml(reportData, settings, out) }
    }.onSuccess {
        tryOpenExportedReport(out)
        onExported("HTML: ${out.name}")
        onDismiss()
    }.onFailure {
        exportError.value = it.message ?: "Ошибка HTML"
    }
}
