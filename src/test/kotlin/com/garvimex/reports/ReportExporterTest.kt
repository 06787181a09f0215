/*
 * Exports one RHT session to PDF, Excel, CSV and HTML, and checks sections, channel choice, number
 * format, the time filter and the marking of violations. The shared settings put a maximum of 25.0
 * on the first channel, so the reading 30.5 is the only violation. The last test covers the check
 * before export, which requires a chosen session with loaded measurements.
 */
package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.File
import java.time.Instant
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xssf.usermodel.XSSFWorkbook

/** Each format written from a small RHT session, read back with its own reader. */
class ReportExporterTest {
    private val start = Instant.parse("2026-03-01T10:00:00Z")
    /**
     * Five measures over 40 s, so the CSV time window at +10 s to +20 s holds the second and third
     * readings.
     */
    private val session = SessionInfo(start, start.plusSeconds(40), 5, 20, listOf(0L to 20L))
    /**
     * Channel 0 holds temperatures and channel 1 relative humidity; 30.5 is the third temperature.
     */
    private val data = DeviceData.onlineSnapshot(
        DeviceType.ECLERK_M_RHT,
        session,
        listOf(doubleArrayOf(20.5, 21.5, 30.5, 22.5, 23.5), doubleArrayOf(40.0, 41.0, 42.0, 43.0, 44.0)),
    )
    /**
     * Only the first channel gets a filter, so humidity values are never flagged here.
     */
    private val settings = ReportSettings(
        channelFilters = listOf(ChannelFilter(max = 25.0)),
        canShowDerivedHygro = true,
        docName = "Протокол склада",
        includeDerivedDewPoint = true,
    )
    private val dir = createTempDirectory("report").toFile()

    @Test
    fun pdfHoldsCyrillicTextPointsAndViolations() {
        val out = ReportExporter.exportPdf(data, settings, File(dir, "r.pdf"))
        val text = Loader.loadPDF(out).use { PDFTextStripper().getText(it) }
        assertTrue("Протокол склада" in text)
        // Violations show the limit they broke as "> 25.0".
        assertTrue("Нарушения" in text && "> 25.0" in text)
        assertTrue("30.5" in text && "23.5" in text)
        // The dew point column appears because the derived series is both allowed and requested.
        assertTrue("Td (°C)" in text)
    }

    @Test
    fun xlsxHoldsChosenSectionsAndChannelsAsNumbers() {
        val s = settings.copy(includeSummary = false, channelSelected = listOf(true, false))
        val out = ReportExporter.exportExcel(data, s, File(dir, "r.xlsx"))
        XSSFWorkbook(out).use { wb ->
            assertEquals(listOf("Данные", "Нарушения"), (0 until wb.numberOfSheets).map { wb.getSheetName(it) })
            val sheet = wb.getSheet("Данные")
            // The last row index of 5 means a header row plus five data rows.
            assertEquals(5, sheet.lastRowNum)
            // №, time, T, then the derived dew point; RH is left out.
            assertEquals(4, sheet.getRow(0).lastCellNum.toInt())
            // Row 3 is the third measure and cell 2 the temperature, stored as a number rather
            // than text.
            assertEquals(30.5, sheet.getRow(3).getCell(2).numericCellValue)
            // One violation row below the header.
            assertEquals(1, wb.getSheet("Нарушения").lastRowNum)
        }
    }

    @Test
    fun csvUsesBomSemicolonAndDecimalCommaAndKeepsTheTimeRange() {
        val s = settings.copy(
            includeSummary = false,
            includeViolations = false,
            includeDerivedDewPoint = false,
            timeFilterEnabled = true,
            timeFrom = fullDateTimeString(start.plusSeconds(10)),
            timeTo = fullDateTimeString(start.plusSeconds(20)),
        )
        // The window keeps two rows, and they are numbered from 1, not by their place in the
        // session.
        val lines = ReportExporter.exportCsv(data, s, File(dir, "r.csv")).readText().lines()
        assertTrue(lines[0].startsWith("\uFEFF№;"))
        assertEquals(listOf("1", "2"), lines.drop(1).filter { it.isNotEmpty() }.map { it.substringBefore(';') })
        // Russian output uses the decimal comma; the first kept row is the +10 s reading, 21.5 and
        // 41.0.
        assertTrue(lines[1].endsWith(";21,5;41,0"))
        val en = ReportExporter.exportCsv(data, s.copy(appLang = AppLanguage.EN), File(dir, "en.csv")).readText()
        // English output separates fields with commas and uses decimal points.
        assertTrue(",21.5,41.0" in en)
    }

    @Test
    fun htmlDrawsTheChartOnlyWhenAsked() {
        val html = ReportExporter.exportHtml(data, settings, File(dir, "r.html")).readText()
        // The chart is inline SVG with a polyline and a dashed stroke.
        assertTrue("<svg" in html && "<polyline" in html && "stroke-dasharray" in html)
        // The violating value is marked with the vio class in its own table cell.
        assertTrue("<td class=\"vio\">30.5</td>" in html)
        val plain = ReportExporter.exportHtml(data, settings.copy(includeChart = false), File(dir, "p.html")).readText()
        assertFalse("<svg" in plain)
    }

    @Test
    fun exportCheckRefusesNoSessionAndReadsSelectionAgainstTheCatalog() {
        // An empty selection is refused with a Russian message.
        val none = checkSessionsForReportExport(data, emptySet())
        assertFalse(none.ok)
        assertTrue("не выбрана ни одна сессия" in none.messageRu)
        // Catalog session 1 is chosen but only session 0 is loaded: it has no measurements yet.
        val other = session.copy(startDateTime = start.plusSeconds(3600), endDateTime = start.plusSeconds(3640))
        // Selected indices refer to the catalog list passed in, not to the sessions already
        // loaded.
        val notLoaded = checkSessionsForReportExport(data, setOf(1), listOf(session, other))
        assertFalse(notLoaded.ok)
        assertTrue("нет загруженных измерений" in notLoaded.messageRu)
        assertTrue(checkSessionsForReportExport(data, setOf(0), listOf(session, other)).ok)
    }
}
