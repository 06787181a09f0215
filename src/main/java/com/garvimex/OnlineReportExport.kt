package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("LongParameterList")
internal suspend fun exportOnlineReport(
    device: Device?,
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
    // Clears any message left by an earlier attempt, so a retry starts without a stale error.
    exportError.value = null
    val settings: ReportSettings =
        buildSettings(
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
    val suggested =
        ReportExportNaming.defaultReportFileName(
            "online",
            docName.value,
            device,
            "csv",
        )
    // The save dialog has to run on the UI thread.
    val outputFile: File? =
        withContext(Dispatchers.Main) {
            pickSaveReportFile(
                suggested,
                "xlsx",
                "Сохранить online-отчёт Excel",
            )
        }
    // A null file means the user closed the picker. The export is skipped and the dialog stays
    // open with a message.
    if (outputFile == null) {
        exportError.value = "Сохранение отменено"
        return
    }

    val exportResult =
        runCatching {
            // Writing the report is moved off the UI thread, and any exception it throws is
            // captured in the result rather than propagated.
            withContext(Dispatchers.Default) {
                ReportExporter.exportXls(reportData, settings, outputFile)
            }
        }
    // Opening the file, notifying and dismissing happen only on success. On failure the dialog
    // stays open showing the error.
    if (exportResult.isSuccess) {
        tryOpenExportedReport(outputFile)
        onExported("CSV: ${outputFile.name}")
        onDismiss()
    }
    // Falls back to a fixed text when the exception has no message.
    exportResult.exceptionOrNull()?.let { error ->
        exportError.value = error.message ?: "Ошибка CSV"
    }
}
