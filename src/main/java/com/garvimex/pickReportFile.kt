/*
 * Asks for a PDF save location, offering the given suggested file name.
 */
package com.garvimex

import java.io.File

suspend fun pickReportFile(suggested: String): File? =
    pickSaveReportFile(
        suggested = suggested,
        defaultExt = "pdf",
        description = "Сохранить отчёт PDF"
    )
