package com.garvimex.audit

import com.garvimex.common.AppDirs
import com.garvimex.common.AppLanguage
import com.garvimex.logging.AppLogger
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** What a journal entry records, with its RU and EN title. */
enum class AuditAction(val ru: String, val en: String) {
    CONFIG_WRITE("Запись конфигурации", "Configuration write"),
    SESSION_LOAD("Загрузка сеансов", "Session load"),
    SETTINGS_CHANGE("Изменение настроек", "Settings change"),
    TEMPLATE_SAVE("Сохранение шаблона", "Template save"),
    TEMPLATE_DELETE("Удаление шаблона", "Template delete");

    fun title(lang: AppLanguage): String = if (lang == AppLanguage.EN) en else ru
}

/** One journal line. */
data class AuditEntry(val time: Instant, val action: AuditAction, val details: String)

/**
 * The event journal: one tab-separated line per entry (time, action, details) in audit.log in the
 * data folder ([AppDirs]). [entries] holds the journal, oldest first, loaded from the file on first
 * use. Never throws; failures go to [AppLogger].
 */
object AuditLogger {
    private val _entries = MutableStateFlow(load())
    val entries: StateFlow<List<AuditEntry>> = _entries.asStateFlow()

    fun journalFile(): File = AppDirs.file("audit.log")

    fun log(action: AuditAction, details: String) {
        val entry = AuditEntry(Instant.now(), action, details.replace('\t', ' ').replace('\n', ' ').replace('\r', ' '))
        synchronized(this) {
            try {
                journalFile().appendText("${entry.time}\t${entry.action.name}\t${entry.details}\n")
            } catch (e: Exception) {
                AppLogger.warn("Audit", "Cannot write the journal", e)
            }
            _entries.value = _entries.value + entry
        }
    }

    /** Empties the journal and its file. */
    fun clear() {
        synchronized(this) {
            try {
                journalFile().delete()
            } catch (e: Exception) {
                AppLogger.warn("Audit", "Cannot delete the journal", e)
            }
            _entries.value = emptyList()
        }
    }

    private fun load(): List<AuditEntry> = try {
        val file = journalFile()
        if (!file.isFile) emptyList()
        else file.readLines().mapNotNull { line ->
            val parts = line.split('\t', limit = 3)
            val action = AuditAction.entries.firstOrNull { it.name == parts.getOrNull(1) }
            if (parts.size < 3 || action == null) null
            else runCatching { AuditEntry(Instant.parse(parts[0]), action, parts[2]) }.getOrNull()
        }
    } catch (e: Exception) {
        AppLogger.warn("Audit", "Cannot read the journal", e)
        emptyList()
    }
}
