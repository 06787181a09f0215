/*
 * Runs the CSV report export on the default coroutine dispatcher, off the caller's thread, and
 * returns whatever file the exporter returns.
 */
package com.garvimex

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun exportCsvReportFile(
    reportData: DeviceData,
    settings: ReportSettings,
    out: File
): File = withContext(Dispatchers.Default) {
    ReportExporter.exportCsv(reportData, settings, out)
}
