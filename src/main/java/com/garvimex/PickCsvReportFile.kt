/*
 * Opens the shared save-file picker, preset for CSV reports.
 */
package com.garvimex

import java.io.File

suspend fun pickCsvReportFile(suggested: String): File? = pickSaveReportFile(
    suggested,
    "csv",
    "Сохранить отчёт CSV"
)
