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
 * Exports the online report to a user-chosen file, as HTML via run or CSV via runCsv; results go
 * back through exportError, onExported and onDismiss.
 */
internal class OnlineReportExportJob(
    private val device: Device,
    private val exportError: MutableState<String?>,
    private val channelSelected: List<Boolean>,
    private val channelFilters: List<ChannelFilter>,
    private val canShowDerivedHygro: Boolean,
    private val appLang: AppLanguage,
    private val docName: MutableState<String>,
    private val objName: MutableState<String>,
    private val orgName: MutableState<String>,
    private val executor: MutableState<String>,
    private val timeFilterEnabled: MutableState<Boolean>,
    private val timeFrom: MutableState<String>,
    private val timeTo: MutableState<String>,
    private val includeSummary: MutableState<Boolean>,
    private val includeChart: MutableState<Boolean>,
    private val includeTable: MutableState<Boolean>,
    private val includeViolations: MutableState<Boolean>,
    private val includeDerivedDewPoint: MutableState<Boolean>,
    private val includeDerivedAbsoluteHumidity: MutableState<Boolean>,
    private val reportData: DeviceData,
    private val onExported: (String) -> Unit,
    private val onDismiss: () -> Unit,
) {
    suspend fun run() {
        // Clears the previous attempt's error so it cannot outlive a new one.
        exportError.value = null
        val settings = buildSettings()
        val stamp = ReportExportNaming.defaultReportFileName("online", docName.value, device, "html")
        // The save dialog has to run on the UI thread, the export itself off it.
        withContext(Dispatchers.Main) {
            // A null result means no file was chosen: the elvis branch reports cancellation and
            // nothing is written.
            pickSaveReportFile(stamp, "html", "Сохранить online-отчёт HTML")
        }?.let { out ->
            runCatching {
                withContext(Dispatchers.Default) {
                    // Any exception here lands in onFailure, which shows its message or a fixed
                    // fallback and keeps the dialog open.
                    ReportExporter.exportHtml(reportData, settings, out)
                }
            }.onSuccess {
                tryOpenExportedReport(out)
                onExported("HTML: " + out.name)
                // Only a successful export closes the dialog, after the file is opened and
                // reported.
                onDismiss()
            }.onFailure { e ->
                exportError.value = e.message ?: "Ошибка HTML"
            }
        } ?: run { exportError.value = "Сохранение отменено" }
    }

    /**
     * Same flow as run, with the CSV exporter, extension, title and fallback error.
     */
    suspend fun runCsv() {
        exportError.value = null
        val settings = buildSettings()
        val csvStamp = ReportExportNaming.defaultReportFileName("online", docName.value, device, "csv")
        withContext(Dispatchers.Main) {
            pickSaveReportFile(csvStamp, "csv", "Сохранить online-отчёт CSV")
        }?.let { csvOut ->
            runCatching {
                withContext(Dispatchers.Default) {
                    ReportExporter.exportCsv(reportData, settings, csvOut)
                }
            }.onSuccess {
                tryOpenExportedReport(csvOut)
                onExported("CSV: " + csvOut.name)
                onDismiss()
            }.onFailure { e ->
                exportError.value = e.message ?: "Ошибка CSV"
            }
        } ?: run { exportError.value = "Сохранение отменено" }
    }

    /**
     * Shared by both formats, so HTML and CSV get identical settings from one dialog state.
     */
    private fun buildSettings(): ReportSettings = buildReportSettings(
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
}
