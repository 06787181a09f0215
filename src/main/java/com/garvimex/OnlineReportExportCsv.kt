/*
 * Exports an online report to a CSV file the user picks. It first turns the dialog's form state
 * into report settings. It then asks for a save location on the main dispatcher and writes the
 * file on the default dispatcher. On success it tries to open the file, passes its name to
 * onExported and closes the dialog. A cancelled picker or a failed write is shown through
 * exportError instead.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Suspends until the picker closes and the export ends; every form value is read before the picker
 * opens, so later edits do not reach the file.
 */
internal suspend fun CoroutineScope.exportOnlineReportCsv(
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
    // Clears an earlier error so a past failure is not still shown on a retry.
    exportError.value = null
    val settings = buildOnlineReportSettings(
        channelSelected = channelSelected,
        channelFilters = channelFilters,
        canShowDerivedHygro = canShowDerivedHygro,
        device = device,
        appLang = appLang,
        docName = docName.value,
        objName = objName.value,
        orgName = orgName.value,
        executor = executor.value,
        timeFilterEnabled = timeFilterEnabled.value,
        timeFrom = timeFrom.value,
        timeTo = timeTo.value,
        includeSummary = includeSummary.value,
        includeChart = includeChart.value,
        includeTable = includeTable.value,
        includeViolations = includeViolations.value,
        includeDerivedDewPoint = includeDerivedDewPoint.value,
        includeDerivedAbsoluteHumidity = includeDerivedAbsoluteHumidity.value,
    )
    // The suggested name is built from the current document name, with an online prefix and a csv
    // extension.
    val suggestedName = ReportExportNaming.defaultReportFileName(
        sourcePrefix = "online",
        reportName = docName.value,
        device = device,
        extension = "csv",
    )
    // A null picker result means the user cancelled, which sets a message and returns before any
    // export.
    val out = withContext(Dispatchers.Main) {
        pickSaveReportFile(
            suggested = suggestedName,
            defaultExt = "csv",
            description = "Сохранить online-отчёт CSV",
        )
    } ?: run {
        exportError.value = "Сохранение отменено"
        return
    }
    // Any exception from the write becomes its message in exportError, or a fallback text when the
    // message is null.
    runCatching {
        withContext(Dispatchers.Default) {
            ReportExporter.exportCsv(reportData, settings, out)
        }
    }.onSuccess {
        // onDismiss runs last, after the export label has been passed to onExported.
        tryOpenExportedReport(out)
        onExported("CSV: ${out.name}")
        onDismiss()
    }.onFailure { e -> exportError.value = e.message ?: "Ошибка CSV" }
}
