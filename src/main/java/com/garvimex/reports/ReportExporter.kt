package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.device.data.DeviceData
import java.io.File
import java.util.Locale
import org.apache.poi.ss.usermodel.IndexedColors
import org.apache.poi.xssf.streaming.SXSSFWorkbook

/**
 * Writes a report of [DeviceData] as the [ReportSettings] ask: summary, chart, table and violations
 * sections, the chosen channels and the derived Td / AH columns. Every function returns the file
 * it wrote and throws on a write failure; callers run them off the UI thread.
 */
object ReportExporter {

    /**
     * CSV for a spreadsheet. The file starts with a UTF-8 BOM, without which Excel reads the
     * Cyrillic text as ANSI. In Russian the separator is ";" and the decimal mark ",", as Excel
     * with Russian regional settings expects (there "," is the decimal mark, so a comma-separated
     * file opens in one column and "21.5" becomes a date); in English "," and ".". The sections
     * follow one another, separated by an empty line; a CSV holds no chart.
     */
    fun exportCsv(data: DeviceData, settings: ReportSettings, out: File): File {
        val c = ReportContent(data, settings)
        val en = settings.appLang == AppLanguage.EN
        val sep = if (en) "," else ";"
        fun num(text: String) = if (en) text else text.replace('.', ',')
        fun field(text: String) =
            if (text.contains(sep) || text.any { it == '"' || it == '\n' || it == '\r' }) {
                "\"" + text.replace("\"", "\"\"") + "\""
            } else {
                text
            }
        out.bufferedWriter(Charsets.UTF_8).use { w ->
            w.write("\uFEFF")
            fun line(cells: List<String>) {
                w.write(cells.joinToString(sep) { field(it) })
                w.write("\r\n")
            }
            if (settings.includeSummary) {
                line(listOf(c.title))
                c.summaryLines().forEach { (k, v) -> line(listOf(k, v)) }
                line(emptyList())
            }
            if (settings.includeTable) {
                line(listOf(c.noTitle, c.timeTitle) + c.columnTitles(compact = false))
                c.rows.forEachIndexed { i, row ->
                    line(listOf((i + 1).toString(), dateTimeString(row.time)) + c.cellTexts(row).map(::num))
                }
                line(emptyList())
            }
            if (settings.includeViolations) {
                line(listOf(c.tr("Нарушения", "Violations")))
                line(violationHeader(c))
                c.violations.forEach { v ->
                    line(listOf(dateTimeString(v.row.time), v.channelTitle, num(v.valueText), num(v.boundText)))
                }
            }
        }
        return out
    }

    /**
     * XLSX with Apache POI, one sheet per section (summary, data, violations); values are numbers in
     * the display units of the column titles. The workbook is streamed (SXSSF), so long sessions do
     * not have to fit in memory; the chart section is drawn in the PDF and HTML reports only.
     */
    fun exportExcel(data: DeviceData, settings: ReportSettings, out: File): File {
        val c = ReportContent(data, settings)
        SXSSFWorkbook(200).use { wb ->
            val headerStyle = wb.createCellStyle().apply { setFont(wb.createFont().apply { bold = true }) }
            val redStyle = wb.createCellStyle().apply {
                setFont(wb.createFont().apply { bold = true; color = IndexedColors.RED.index })
            }
            fun sheet(name: String, rows: List<List<Any>>, header: Boolean) {
                val sh = wb.createSheet(name)
                rows.forEachIndexed { r, cells ->
                    val row = sh.createRow(r)
                    cells.forEachIndexed { ci, v ->
                        val cell = row.createCell(ci)
                        when (v) {
                            is Number -> cell.setCellValue(v.toDouble())
                            is Violating -> { cell.setCellValue(v.value); cell.cellStyle = redStyle }
                            else -> v.toString().toDoubleOrNull()?.let { cell.setCellValue(it) } ?: cell.setCellValue(v.toString())
                        }
                        if (header && r == 0) cell.cellStyle = headerStyle
                    }
                }
            }
            if (settings.includeSummary) {
                sheet(c.tr("Сводка", "Summary"), listOf(listOf(c.title)) + c.summaryLines().map { listOf(it.first, it.second) }, true)
            }
            if (settings.includeTable) {
                val rows = c.rows.mapIndexed { i, row ->
                    listOf<Any>(i + 1, dateTimeString(row.time)) + c.cellTexts(row).mapIndexed { ci, text ->
                        val raw = c.channels.getOrNull(ci)?.first
                        val v = text.toDoubleOrNull()
                        if (raw != null && v != null && c.violates(row, raw)) Violating(v) else text
                    }
                }
                sheet(c.tr("Данные", "Data"), listOf(listOf(c.noTitle, c.timeTitle) + c.columnTitles(compact = false)) + rows, true)
            }
            if (settings.includeViolations) {
                val rows = c.violations.map { listOf(dateTimeString(it.row.time), it.channelTitle, it.valueText, it.boundText) }
                sheet(c.tr("Нарушения", "Violations"), listOf(violationHeader(c)) + rows, true)
            }
            if (wb.numberOfSheets == 0) sheet(c.title, listOf(listOf(c.title)), true)
            out.outputStream().use { wb.write(it) }
        }
        return out
    }

    /** A number written in red: a value outside its bounds. */
    private class Violating(val value: Double)

    /** HTML page with inline CSS; the chart is one inline SVG per series, bounds dashed in red. */
    fun exportHtml(data: DeviceData, settings: ReportSettings, out: File): File {
        val c = ReportContent(data, settings)
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val sb = StringBuilder()
        sb.append("<!DOCTYPE html>\n<html lang=\"${if (settings.appLang == AppLanguage.EN) "en" else "ru"}\">\n<head>\n")
        sb.append("<meta charset=\"utf-8\">\n<title>${esc(c.title)}</title>\n<style>\n")
        sb.append("body{font-family:sans-serif;margin:24px;color:#111}table{border-collapse:collapse;margin-bottom:16px}")
        sb.append("th,td{border:1px solid #ccc;padding:2px 8px;font-size:13px;text-align:left}th{background:#f1f5f9}")
        sb.append(".vio{color:#dc2626;font-weight:bold}svg{display:block;margin-bottom:12px}\n</style>\n</head>\n<body>\n")
        sb.append("<h1>${esc(c.title)}</h1>\n")
        fun table(header: List<String>?, rows: List<List<String>>) {
            sb.append("<table>\n")
            header?.let { h -> sb.append("<tr>").append(h.joinToString("") { "<th>${esc(it)}</th>" }).append("</tr>\n") }
            rows.forEach { r -> sb.append("<tr>").append(r.joinToString("") { if (it.startsWith("<td")) it else "<td>${esc(it)}</td>" }).append("</tr>\n") }
            sb.append("</table>\n")
        }
        if (settings.includeSummary) {
            sb.append("<h2>${c.tr("Сводка", "Summary")}</h2>\n")
            table(null, c.summaryLines().map { listOf(it.first, it.second) })
        }
        if (settings.includeChart) {
            sb.append("<h2>${c.tr("График", "Chart")}</h2>\n")
            c.series.forEach { sb.append(svgChart(it, c)) }
        }
        if (settings.includeTable) {
            sb.append("<h2>${c.tr("Данные", "Data")}</h2>\n")
            table(listOf(c.noTitle, c.timeTitle) + c.columnTitles(compact = false), c.rows.mapIndexed { i, row ->
                listOf((i + 1).toString(), dateTimeString(row.time)) + c.cellTexts(row).mapIndexed { ci, text ->
                    val raw = c.channels.getOrNull(ci)?.first
                    if (raw != null && c.violates(row, raw)) "<td class=\"vio\">${esc(text)}</td>" else text
                }
            })
        }
        if (settings.includeViolations) {
            sb.append("<h2>${c.tr("Нарушения", "Violations")}</h2>\n")
            if (c.violations.isEmpty()) {
                sb.append("<p>${c.tr("Нарушений нет", "No violations")}</p>\n")
            } else {
                table(violationHeader(c), c.violations.map { listOf(dateTimeString(it.row.time), it.channelTitle, it.valueText, it.boundText) })
            }
        }
        sb.append("</body>\n</html>\n")
        out.writeText(sb.toString(), Charsets.UTF_8)
        return out
    }

    /** PDF with Apache PDFBox and the bundled DejaVu Sans, which shows Cyrillic. */
    fun exportPdf(data: DeviceData, settings: ReportSettings, out: File): File {
        ReportPdfWriter(ReportContent(data, settings)).write(out)
        return out
    }

    private fun violationHeader(c: ReportContent) =
        listOf(c.timeTitle, c.tr("Канал", "Channel"), c.tr("Значение", "Value"), c.tr("Граница", "Bound"))

    private fun svgChart(s: ReportSeries, c: ReportContent): String {
        val w = 800f
        val h = 200f
        val padL = 60f
        val padR = 10f
        val padT = 22f
        val padB = 22f
        val plot = chartPlot(s) ?: return ""
        fun x(i: Int) = padL + (w - padL - padR) * i / (s.values.size - 1).coerceAtLeast(1)
        fun y(v: Double) = padT + (h - padT - padB) * ((plot.max - v) / (plot.max - plot.min)).toFloat()
        fun f(v: Float) = String.format(Locale.ROOT, "%.1f", v)
        val sb = StringBuilder("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"${w.toInt()}\" height=\"${h.toInt()}\">\n")
        sb.append("<rect x=\"$padL\" y=\"$padT\" width=\"${w - padL - padR}\" height=\"${h - padT - padB}\" fill=\"none\" stroke=\"#94a3b8\"/>\n")
        sb.append("<text x=\"$padL\" y=\"14\" font-size=\"13\">${s.title.replace("&", "&amp;").replace("<", "&lt;")}</text>\n")
        sb.append("<text x=\"4\" y=\"${padT + 10}\" font-size=\"11\">${plot.label(plot.max)}</text>\n")
        sb.append("<text x=\"4\" y=\"${h - padB}\" font-size=\"11\">${plot.label(plot.min)}</text>\n")
        plot.bounds.forEach { (v, caption) ->
            sb.append("<line x1=\"$padL\" x2=\"${w - padR}\" y1=\"${f(y(v))}\" y2=\"${f(y(v))}\" stroke=\"#dc2626\" stroke-dasharray=\"5,4\"/>\n")
            sb.append("<text x=\"${w - padR - 90}\" y=\"${f(y(v) - 3)}\" font-size=\"11\" fill=\"#dc2626\">${caption(c)}</text>\n")
        }
        plot.segments.forEach { seg ->
            sb.append("<polyline fill=\"none\" stroke=\"#2563eb\" stroke-width=\"1.2\" points=\"")
            seg.forEach { i -> sb.append(f(x(i))).append(',').append(f(y(s.values[i]))).append(' ') }
            sb.append("\"/>\n")
        }
        c.rowsTimeRange()?.let { (a, b) ->
            sb.append("<text x=\"$padL\" y=\"${h - 6}\" font-size=\"11\">$a</text>\n")
            sb.append("<text x=\"${w - padR - 130}\" y=\"${h - 6}\" font-size=\"11\">$b</text>\n")
        }
        sb.append("</svg>\n")
        return sb.toString()
    }
}
