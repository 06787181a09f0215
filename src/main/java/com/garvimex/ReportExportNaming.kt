package com.garvimex

import com.garvimex.device.Device
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/** Suggested file names for the report exports. */
object ReportExportNaming {
    private val stampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

    /**
     * "prefix_name_type_serial_yyyy-MM-dd_HH-mm-ss.ext", blank parts left out. Characters that
     * Windows forbids in file names (\ / : * ? " < > |) become "_", as for the template files.
     */
    fun defaultReportFileName(sourcePrefix: String, reportName: String, device: Device?, extension: String): String {
        val parts = listOfNotNull(
            sourcePrefix.trim(),
            reportName.trim(),
            device?.typeTitle,
            device?.serialNumber?.toString(),
            LocalDateTime.now().format(stampFormat),
        ).filter { it.isNotEmpty() }
        val base = parts.joinToString("_").replace(Regex("[\\\\/:*?\"<>|]"), "_").replace(Regex("\\s+"), "_")
        return "$base.$extension"
    }
}
