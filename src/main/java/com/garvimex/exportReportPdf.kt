/*
 * Forwards to ReportExporter.exportPdf and returns the File it yields, on whatever dispatcher the
 * caller chose.
 */
package com.garvimex

import com.garvimex.device.data.DeviceData
import com.garvimex.reports.ReportExporter
import com.garvimex.reports.ReportSettings

import java.io.File

suspend fun exportReportPdf(
    reportData: DeviceData,
    settings: ReportSettings,
    out: File
): File {
    return ReportExporter.exportPdf(reportData, settings, out)
}
