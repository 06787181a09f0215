package com.garvimex.device

import com.garvimex.common.AppDirs
import java.io.File
import java.util.Properties

/**
 * A named set of logger settings, saved as `<name>.tpl` (a properties file) in the `templates`
 * folder of the data folder. [recordType] and [startType] are enum names.
 */
data class LoggerTemplate(
    val name: String,
    val period: Int,
    val recordType: String,
    val startType: String,
    val isBlinking: Boolean,
    val hazardLvlLo: Int,
    val hazardLvlHi: Int,
    val hazardTimeLo: Int,
    val hazardTimeHi: Int,
) {
    companion object {
        private const val EXTENSION = "tpl"

        private fun dir(): File = File(AppDirs.dataDir(), "templates").apply { mkdirs() }

        fun save(template: LoggerTemplate, fileName: String) {
            val p = Properties()
            p["name"] = template.name
            p["period"] = template.period.toString()
            p["recordType"] = template.recordType
            p["startType"] = template.startType
            p["blinking"] = template.isBlinking.toString()
            p["hazardLvlLo"] = template.hazardLvlLo.toString()
            p["hazardLvlHi"] = template.hazardLvlHi.toString()
            p["hazardTimeLo"] = template.hazardTimeLo.toString()
            p["hazardTimeHi"] = template.hazardTimeHi.toString()
            File(dir(), "$fileName.$EXTENSION").writer(Charsets.UTF_8).use { p.store(it, null) }
        }

        /** Saved templates as (file name without extension, file), sorted by name. */
        fun listTemplates(): List<Pair<String, File>> =
            dir().listFiles { f -> f.isFile && f.extension == EXTENSION }.orEmpty()
                .sortedBy { it.name.lowercase() }
                .map { it.nameWithoutExtension to it }

        /** The template in [file], or null when it cannot be read. */
        fun load(file: File): LoggerTemplate? = runCatching {
            val p = Properties().apply { file.reader(Charsets.UTF_8).use { load(it) } }
            LoggerTemplate(
                name = p.getProperty("name", ""),
                period = p.getProperty("period").toInt(),
                recordType = p.getProperty("recordType", ""),
                startType = p.getProperty("startType", ""),
                isBlinking = p.getProperty("blinking").toBoolean(),
                hazardLvlLo = p.getProperty("hazardLvlLo").toInt(),
                hazardLvlHi = p.getProperty("hazardLvlHi").toInt(),
                hazardTimeLo = p.getProperty("hazardTimeLo").toInt(),
                hazardTimeHi = p.getProperty("hazardTimeHi").toInt(),
            )
        }.getOrNull()
    }
}
