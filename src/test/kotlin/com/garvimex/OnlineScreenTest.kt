/*
 * Drives the Online screen against an RHT logger whose recording period is set to 1 s before each
 * test, so samples reach DeviceService.manager.onlineHistory once a second. Tests start polling
 * with Start and wait for a few samples and the Active status. They then stop through the dialog's
 * Pause or Finalize choice and check the logger's status, its session list and the buffer. Export
 * is tested in four formats, with MockK supplying the save file and skipping the opening of the
 * result, and the files are read back with POI and PDFBox. After each test, polling is stopped and
 * awaited before StandInLoggers.restore runs.
 */
package com.garvimex

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import io.mockk.coEvery
import io.mockk.every
import io.mockk.just
import io.mockk.mockkStatic
import io.mockk.runs
import io.mockk.unmockkStatic
import java.io.File
import java.time.Instant
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** The Online screen as App shows it, on an RHT stand-in that records a sample every second. */
@OptIn(ExperimentalTestApi::class)
class OnlineScreenTest {
    private val manager get() = DeviceService.manager

    @BeforeTest
    fun plugLogger() {
        StandInLoggers.use("RHT:1601", 1601)
        manager.device!!.config.period = 1
        // check fails the setup at once if the 1 s period cannot be written.
        check(manager.writeConfig())
    }

    @AfterTest
    fun unplug() {
        // Stopped here: the reset that unplugging does cancels its own stop of the polling.
        manager.stopOnlineMonitoring(false)
        // restore runs only once polling has actually stopped.
        StandInLoggers.await("polling stopped") { !manager.onlineMonitoringEnabled.value }
        StandInLoggers.restore()
    }

    /**
     * Waits up to 20 s for a node with the text, matched exactly or as part of a longer text.
     */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 20_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.showScreen() = setContent { AsInApp { OnlineScreen() } }

    private fun ComposeUiTest.startAndAwait(points: Int) {
        onNodeWithText("Start").performClick()
        // First waits until the buffer holds at least the given number of samples, then waits for
        // the Active status line.
        waitUntil(timeoutMillis = 20_000) { manager.onlineHistory.value.size >= points }
        awaitText("Active · ", substring = true)
    }

    private fun ComposeUiTest.stopWith(choice: String) {
        // Stop opens a dialog whose choices decide whether the logger keeps recording.
        onNodeWithText("Stop").performClick()
        onNodeWithText(choice).performClick()
    }

    @Test
    fun startShowsSamplesArrivingInChartAndTable() = runComposeUiTest {
        showScreen()
        onNodeWithText("Press «Start» to begin polling").assertExists()
        startAndAwait(3)
        // The poll rate follows the 1 s period written during setup.
        onNodeWithText("Poll rate — 1 s").assertExists()
        onNodeWithText("● T (°C): ", substring = true).assertExists()
        val first = manager.onlineHistory.value.first()
        // The oldest sample's time must appear as a row in the table.
        onNodeWithText(dateTimeString(Instant.ofEpochMilli(first.time))).assertExists()
    }

    @Test
    fun pauseKeepsTheLoggerRecordingAndResumeContinuesTheBuffer() = runComposeUiTest {
        showScreen()
        startAndAwait(2)
        stopWith("Pause (device keeps logging)")
        awaitText("Open session on device", substring = true)
        // After a pause the logger keeps recording, and the Online navigation item is highlighted.
        assertEquals(DeviceStatus.ON, manager.device!!.status)
        assertTrue(manager.shouldHighlightOnlineNavItem())
        val kept = manager.onlineHistory.value
        onAllNodesWithText("Resume").onFirst().performClick()
        awaitText("Active · ", substring = true)
        waitUntil(timeoutMillis = 20_000) { manager.onlineHistory.value.size > kept.size }
        // The same first index shows that Resume added to the kept buffer instead of starting a
        // new one.
        assertEquals(kept.first().index, manager.onlineHistory.value.first().index)
    }

    @Test
    fun stopAndSaveAddsTheSessionToTheLoggersList() = runComposeUiTest {
        val before = manager.sessionInfos.value.size
        showScreen()
        startAndAwait(2)
        stopWith("Finalize and save")
        awaitText("Session saved to device memory")
        // The finished session adds one entry to the session list, and the logger ends up OFF.
        waitUntil(timeoutMillis = 20_000) { manager.sessionInfos.value.size == before + 1 }
        assertEquals(DeviceStatus.OFF, manager.device!!.status)
    }

    @Test
    fun clearEmptiesChartAndTable() = runComposeUiTest {
        showScreen()
        startAndAwait(2)
        stopWith("Pause (device keeps logging)")
        awaitText("Open session on device", substring = true)
        onNodeWithText("Clear").performClick()
        awaitText("Stopped")
        onNodeWithText("Press «Start» to begin polling").assertExists()
        // Clear leaves the buffer empty as well as the screen.
        assertTrue(manager.onlineHistory.value.isEmpty())
    }

    @Test
    fun filterPanelHidesAChannelAndMarksValuesOutsideItsBounds() = runComposeUiTest {
        showScreen()
        startAndAwait(2)
        // The panel opens with monitoring; its RH row comes after the table's RH column.
        awaitText("Filter and parameters")
        val rh = "Relative humidity (RH) (%)"
        // The two nodes are the table's column title and the panel's row.
        assertEquals(2, onAllNodesWithText(rh).fetchSemanticsNodes().size)
        // Clicking the panel row hides the RH channel, which leaves one node with that title.
        onAllNodesWithText(rh).onLast().performClick()
        waitUntil { onAllNodesWithText(rh).fetchSemanticsNodes().size == 1 }
        // The fields are T min, T max, RH min, RH max.
        onAllNodes(hasSetTextAction())[1].performTextReplacement("-100")
        awaitText("Violations: T (°C): ", substring = true)
    }

    @Test
    fun exportWritesTheBufferInEachFormatWithTheChosenSections() = runComposeUiTest {
        val dir = createTempDirectory("online").toFile()
        mockkStatic("com.garvimex.FileDialogsKt")
        try {
            // The chooser's second argument is the file extension, so each format is written into
            // dir as online.<ext>.
            coEvery { pickSaveReportFile(any(), any(), any()) } answers { File(dir, "online." + secondArg<String>()) }
            // Opening the exported report does nothing during the test.
            every { any<File>().tryOpenExportedReport() } just runs
            showScreen()
            onNodeWithText("Export report…").performClick()
            // Before any polling, the buffer holds fewer than 2 points.
            onNodeWithText("No data to export (need at least 2 points)").assertExists()
            startAndAwait(3)
            onNodeWithText("Export report…").performClick()
            // Export is refused while polling is running.
            onNodeWithText("Stop online mode before export").assertExists()
            stopWith("Pause (device keeps logging)")
            awaitText("Open session on device", substring = true)
            // Polling is paused, so the buffer stays at n samples for every export below.
            val n = manager.onlineHistory.value.size

            // Opens the dialog and lets setUp adjust it, then picks the format and waits for the
            // status line "<label>: online.…". Returns the file named by the chooser's answer.
            fun export(format: String, label: String, setUp: () -> Unit = {}): File {
                onNodeWithText("Export report…").performClick()
                setUp()
                onNodeWithText(format).performClick()
                awaitText("$label: online.", substring = true)
                return File(dir, "online." + format.lowercase())
            }
            // With Summary clicked, the workbook holds only the Data and Violations sheets.
            // lastRowNum counts from 0, so a value of n means n + 1 rows.
            XSSFWorkbook(export("XLSX", "XLS") { onNodeWithText("Summary").performScrollTo().performClick() }).use { wb ->
                assertEquals(listOf("Data", "Violations"), (0 until wb.numberOfSheets).map { wb.getSheetName(it) })
                assertEquals(n, wb.getSheet("Data").lastRowNum)
            }
            val html = export("HTML", "HTML").readText()
            // The HTML holds a chart and rows numbered up to n but not n + 1, so every buffered
            // sample is there and nothing more.
            assertTrue("<svg" in html && "<tr><td>$n</td>" in html && "<tr><td>${n + 1}</td>" !in html)
            val csv = export("CSV", "CSV") { onNodeWithText("Summary").performScrollTo().performClick() }.readText()
            // CSV lines end in CRLF. A line starting with n exists and none starts with n + 1.
            assertTrue("\r\n$n," in csv && "\r\n${n + 1}," !in csv)
            assertFalse("Measurements" in csv)
            // The dialog's first field, the document name, follows the panel's four bounds.
            val pdf = export("PDF", "PDF") { onAllNodes(hasSetTextAction())[4].performTextReplacement("Cold room") }
            val text = Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) }
            // The PDF text must contain the typed document name, the Measurements section and the
            // sample count n.
            assertTrue("Cold room" in text && "Measurements" in text && "$n" in text)
        } finally {
            unmockkStatic("com.garvimex.FileDialogsKt")
        }
    }
}
