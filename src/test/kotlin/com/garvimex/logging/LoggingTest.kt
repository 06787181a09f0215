/*
 * Checks the logging package end to end. Lines written through AppLogger must be readable from its
 * log file, the export password file must give its three outcomes, and an exported zip must open
 * with the given password and contain the log. Before the tests run, the data directory is pointed
 * at a new temporary folder, unless a system property already names one.
 */
package com.garvimex.logging

import com.garvimex.common.AppDirs
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import net.lingala.zip4j.ZipFile

class LoggingTest {
    /**
     * This runs for each test instance, but the property is set only while it is unset, so later
     * instances keep the directory that the first one chose.
     */
    init {
        if (System.getProperty("eclerk.dataDir") == null) {
            System.setProperty("eclerk.dataDir", createTempDirectory("eclerk-test").toString())
        }
    }

    @Test
    fun appLoggerLinesCanBeReadBack() {
        AppLogger.info("Test", "hello-info")
        AppLogger.warn("Test", "hello-warn", IllegalStateException("boom"))
        val text = AppLogger.logFile().readText()
        assertTrue("INFO [Test] hello-info" in text)
        // The warn line must carry both the message and the throwable, written as its class name
        // and message.
        assertTrue("WARN [Test] hello-warn" in text && "IllegalStateException: boom" in text)
    }

    @Test
    fun passwordFileOutcomes() {
        val file = AppDirs.file(LOG_EXPORT_PASSWORD_FILE)
        file.delete()
        assertEquals(LogExportPasswordOutcome.MissingFile, readLogExportZipPassword())
        file.writeText("short")
        assertEquals(LogExportPasswordOutcome.SecretTooShort, readLogExportZipPassword())
        // The returned secret comes back trimmed, without the surrounding spaces or the newline.
        file.writeText("  long-enough\n")
        assertEquals(LogExportPasswordOutcome.Ok("long-enough"), readLogExportZipPassword())
    }

    @Test
    fun exportedZipOpensWithThePasswordAndHoldsTheLog() {
        AppLogger.info("Test", "zipped-line")
        val target = createTempDirectory("eclerk-zip").resolve("logs.zip").toFile()
        assertTrue(PlatformLogging.exportLogsZip(target, "secret-pw").isSuccess)
        val out = createTempDirectory("eclerk-unzip")
        ZipFile(target, "secret-pw".toCharArray()).use { zip ->
            assertTrue(zip.isEncrypted)
            // The log is stored in the archive under the entry name eclerk.log.
            zip.extractFile("eclerk.log", out.toString())
        }
        assertTrue("zipped-line" in Files.readString(out.resolve("eclerk.log")))
    }
}
