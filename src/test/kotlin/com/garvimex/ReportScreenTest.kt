/*
 * Drives the Report screen from start to end over a hazard-capable test logger. Sessions are
 * chosen in the selection dialog and loaded, then shown in the chart and the table, exported to
 * CSV and PDF, or refused when none is chosen. showScreenWithFirstSessionLoaded brings the other
 * tests to a known state: one 360-record session out of 2160 measurements. awaitText polls the
 * semantics tree for up to 30 s because the texts appear only once the logger's data are loaded.
 * The export test replaces the file dialogs with mocks that write into a temporary directory.
 */
package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.formatChannelValue
import com.garvimex.hid.DeviceService
import com.garvimex.theme.LocalThemeIsDark
import io.mockk.coEvery
import io.mockk.every
import io.mockk.just
import io.mockk.mockkStatic
import io.mockk.runs
import io.mockk.unmockkStatic
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

/**
 * The Report screen on a hazard-capable RHT stand-in whose last session runs 15 °C above the upper
 * threshold (30 °C) for 20 minutes; its three sessions hold 360, 720 and 1080 records.
 */
@OptIn(ExperimentalTestApi::class)
class ReportScreenTest {
    @BeforeTest
    fun plugLogger() = StandInLoggers.use("RHT:1401:latch", 1401)

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    /**
     * With substring set, the text only has to be part of a node's text.
     */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 30_000L) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** The screen as App shows it, with only the first session (360 records) chosen and loaded. */
    private fun ComposeUiTest.showScreenWithFirstSessionLoaded() {
        setContent { AsInApp { ReportScreen() } }
        // 2160 is the sum of 360, 720 and 1080, so this text appears once all three sessions are
        // read.
        awaitText("measurements 2160", substring = true)
        onNodeWithText("Select sessions").performClick()
        // Clears every session first, so the next click leaves only the 360-record session chosen.
        onNodeWithText("None").performClick()
        onNodeWithText("(360)", substring = true).performClick()
        // More than one node reads Load data here, and the last of them is clicked.
        onAllNodesWithText("Load data").onLast().performClick()
        awaitText("Sessions in report: 1 / 3 · loaded 1 · measurements 360")
    }

    @Test
    fun chosenSessionsLoadIntoChartAndSortedTable() = runComposeUiTest {
        showScreenWithFirstSessionLoaded()
        onNodeWithText("T (°C): ", substring = true).assertExists()

        onNodeWithText("Data table").performClick()
        // After this first click the header reads Time ▲ and row 360 is not composed. The second
        // click below reverses the order and brings that row into view.
        onNodeWithText("Time").performClick()
        onNodeWithText("360").assertDoesNotExist()
        onNodeWithText("Time ▲").performClick()
        onNodeWithText("360").assertExists()

        // Without T the one value column is RH, read at its raw channel index.
        val data = DeviceService.manager.data!!
        // Index [1] is the RH channel and [359] is the last of the 360 records in the first
        // session. The same formatter is used, so the expected string matches.
        val rh = formatChannelValue(data.data.getValue(data.sessions[0])[1][359], data.deviceType, 1)
        // Turns T off, so RH is the only value column left and its formatted value must appear.
        onNodeWithText("Temperature (T) (°C)").performScrollTo().performClick()
        onAllNodesWithText(rh).onFirst().assertExists()
    }

    @Test
    fun hazardAlertOpensTheViolationsTab() = runComposeUiTest {
        val en = UiLanguagePrefs.language() == AppLanguage.EN
        // App is shown with the stored language instead of AsInApp, so the expected texts are
        // chosen for either language.
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        val open = if (en) "Open report" else "Открыть отчёт"
        // The hazard alert for the latching logger offers this button.
        awaitText(open)
        onNodeWithText(open).performClick()
        // 20 minutes of records every 10 s above the upper threshold.
        awaitText(if (en) "Violations: 120" else "Нарушений: 120")
    }

    @Test
    fun chosenSessionExportsToCsvAndPdf() = runComposeUiTest {
        val dir = createTempDirectory("report").toFile()
        // Mocks the top-level functions of FileDialogs, so no native dialog opens. The
        // unmockkStatic call in finally keeps the mock from reaching other tests.
        mockkStatic("com.garvimex.FileDialogsKt")
        try {
            // The second argument is used as the extension, so CSV goes to report.csv and PDF goes
            // to report.pdf in the temporary directory.
            coEvery { pickSaveReportFile(any(), any(), any()) } answers { File(dir, "report." + secondArg<String>()) }
            // Stops the exported file from being opened after each export.
            every { tryOpenExportedReport(any()) } just runs
            showScreenWithFirstSessionLoaded()
            onNodeWithText("CSV").performClick()
            awaitText("CSV: report.csv")
            val csv = File(dir, "report.csv").readText()
            // Rows are CRLF-separated. A row starting with 360 is present and none starts with
            // 361, so only the chosen 360-record session was written.
            assertTrue("\r\n360," in csv && "\r\n361," !in csv)
            onNodeWithText("PDF").performClick()
            awaitText("PDF: report.pdf")
            val text = Loader.loadPDF(File(dir, "report.pdf")).use { PDFTextStripper().getText(it) }
            // The count 360 appears and 1080 does not, so the PDF covers just the chosen session.
            assertTrue("360" in text && "1080" !in text)
        } finally {
            unmockkStatic("com.garvimex.FileDialogsKt")
        }
    }

    @Test
    fun exportWithNoSessionChosenIsRefused() = runComposeUiTest {
        setContent { AsInApp { ReportScreen() } }
        awaitText("measurements 2160", substring = true)
        onNodeWithText("Select sessions").performClick()
        onNodeWithText("None").performClick()
        // Closing the dialog with nothing chosen leaves the selection empty, so the PDF export
        // must answer with the hint.
        onNodeWithText("Close").performClick()
        onNodeWithText("PDF").performClick()
        onNodeWithText("No sessions selected for the report. Click \"Select sessions\" and choose recordings.").assertExists()
    }
}
