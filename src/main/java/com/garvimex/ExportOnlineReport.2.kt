package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ChannelFilter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Экспортирует онлайн-отчёт в XLSX по выбранным каналам и настройкам диалога.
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
    // Clear any earlier message first, so a successful export does not leave a stale error in the
    // dialog.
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

    // Файл выбирается на главном потоке; отмена выбора — ошибка диалога.
    val suggested = ReportExportNaming.defaultReportFileName(
        "online",
        docName.value,
        device,
        "xlsx",
    )
    // A null result means no file was chosen. The return leaves exportOnlineReport itself without
    // writing anything.
    val out = withContext(Dispatchers.Main) {
        showExportFileDialog(suggested)
    } ?: run {
        exportError.value = "Сохранение отменено"
        return
    }

    // Writing runs off the main thread, and any exception is turned into a dialog error instead of
    // being propagated.
    val result = runCatching {
        withContext(Dispatchers.Default) { writeXlsReport(reportData, settings, out) }
    }
    result.onSuccess {
        // Opening the file, reporting it and closing the dialog happen only on success. On failure
        // the dialog stays open.
        tryOpenExportedReport(out)
        onExported(
            "XLS: ${out.name}",
        )
        onDismiss()
    }
    // If the exception has no message, a generic Excel error text is shown.
    result.onFailure { e ->
        exportError.value = e.message ?: "Ошибка Excel"
    }
}
