package com.garvimex.logging

import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppDirs
import java.io.File
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.AesKeyStrength
import net.lingala.zip4j.model.enums.EncryptionMethod

/** Diagnostics export: the log files and the audit journal in an AES-encrypted zip (zip4j). */
object PlatformLogging {
    /** The desktop build can always export encrypted logs. */
    val supportsEncryptedLogExport: Boolean = true

    /**
     * Writes [target] (replaced if present) holding every file of [AppLogger.logDir] and the audit
     * journal, each AES-256 encrypted with [password]. Failures come back in the Result.
     */
    fun exportLogsZip(target: File, password: String): Result<File> = runCatching {
        AppLogger.info("Diagnostics", "Exporting logs to ${target.name}")
        val files = (AppLogger.logDir().listFiles()?.filter { it.isFile }.orEmpty() + AuditLogger.journalFile())
            .filter { it.isFile }
        val params = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.AES
            aesKeyStrength = AesKeyStrength.KEY_STRENGTH_256
        }
        if (target.exists()) target.delete()
        ZipFile(target, password.toCharArray()).use { zip -> zip.addFiles(files, params) }
        target
    }
}

/** Result of [readLogExportZipPassword]. */
sealed interface LogExportPasswordOutcome {
    data class Ok(val password: String) : LogExportPasswordOutcome
    data object UnsupportedPlatform : LogExportPasswordOutcome
    data object MissingFile : LogExportPasswordOutcome
    data object SecretTooShort : LogExportPasswordOutcome
    data object ReadFailed : LogExportPasswordOutcome
}

/** Name of the plain-text file in the data folder ([AppDirs]) that holds the log-export zip password. */
const val LOG_EXPORT_PASSWORD_FILE = "log-export-password.txt"

/** The shortest password accepted, in characters. */
const val LOG_EXPORT_PASSWORD_MIN_LENGTH = 8

/**
 * Reads the log-export zip password from [LOG_EXPORT_PASSWORD_FILE] in the data folder: the file's
 * text with surrounding whitespace trimmed, at least [LOG_EXPORT_PASSWORD_MIN_LENGTH] characters.
 */
fun readLogExportZipPassword(): LogExportPasswordOutcome {
    if (!PlatformLogging.supportsEncryptedLogExport) return LogExportPasswordOutcome.UnsupportedPlatform
    val file = AppDirs.file(LOG_EXPORT_PASSWORD_FILE)
    if (!file.isFile) return LogExportPasswordOutcome.MissingFile
    val secret = try {
        file.readText().trim()
    } catch (e: Exception) {
        AppLogger.warn("Diagnostics", "Cannot read $LOG_EXPORT_PASSWORD_FILE", e)
        return LogExportPasswordOutcome.ReadFailed
    }
    if (secret.length < LOG_EXPORT_PASSWORD_MIN_LENGTH) return LogExportPasswordOutcome.SecretTooShort
    return LogExportPasswordOutcome.Ok(secret)
}
