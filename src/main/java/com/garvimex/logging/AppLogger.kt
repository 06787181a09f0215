package com.garvimex.logging

import com.garvimex.common.AppDirs
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.time.Instant

/**
 * The program log: lines "time LEVEL [tag] message" appended to logs/eclerk.log in the data folder
 * ([AppDirs]); warn and error also go to stderr. Thread-safe and never throws.
 */
object AppLogger {
    private val lock = Any()

    /** The folder that holds the log files; the log export zips every file in it. */
    fun logDir(): File = File(AppDirs.dataDir(), "logs")

    /** The current log file. */
    fun logFile(): File = File(logDir(), "eclerk.log")

    fun trace(tag: String, msg: () -> String) {
        val text = try {
            msg()
        } catch (e: Throwable) {
            "<message failed: $e>"
        }
        write("TRACE", tag, text, null)
    }

    fun debug(tag: String, msg: String) = write("DEBUG", tag, msg, null)

    fun info(tag: String, msg: String) = write("INFO", tag, msg, null)

    fun warn(tag: String, msg: String, t: Throwable? = null) = write("WARN", tag, msg, t)

    fun error(tag: String, msg: String, t: Throwable? = null) = write("ERROR", tag, msg, t)

    private fun write(level: String, tag: String, msg: String, t: Throwable?) {
        try {
            val text = buildString {
                append(Instant.now()).append(' ').append(level).append(" [").append(tag).append("] ").append(msg).append('\n')
                if (t != null) {
                    val sw = StringWriter()
                    t.printStackTrace(PrintWriter(sw))
                    append(sw)
                }
            }
            if (t != null || level == "WARN" || level == "ERROR") System.err.print(text)
            synchronized(lock) {
                val file = logFile()
                file.parentFile.mkdirs()
                file.appendText(text)
            }
        } catch (e: Throwable) {
            // Logging must never break the caller.
        }
    }
}
