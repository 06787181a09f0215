package com.garvimex.reports

import com.garvimex.common.dateTimeString
import java.io.File
import java.io.IOException
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font

/**
 * Lays a [ReportContent] out on A4 pages: title, summary lines, one chart panel per series (lines,
 * dashed bounds with "Низ / Верх" captions), the table with its header repeated on each page, and
 * the violations. Text uses DejaVu Sans from the resources, embedded as a subset.
 */
internal class ReportPdfWriter(private val c: ReportContent) {
    private val doc = PDDocument()
    private val font = (javaClass.getResourceAsStream(FONT) ?: throw IOException("$FONT missing"))
        .use { PDType0Font.load(doc, it) }
    private val page = PDRectangle.A4
    private val left = 40f
    private val right = page.width - 40f
    private var y = 0f
    private var cs: PDPageContentStream? = null

    fun write(out: File) {
        doc.use {
            newPage()
            text(c.title, 16f)
            y -= 6f
            if (c.settings.includeSummary) {
                heading(c.tr("Сводка", "Summary"))
                c.summaryLines().forEach { (k, v) -> text("$k: $v", 10f) }
            }
            if (c.settings.includeChart) {
                heading(c.tr("График", "Chart"))
                c.series.forEach { chart(it) }
            }
            if (c.settings.includeTable) {
                heading(c.tr("Данные", "Data"))
                val header = listOf(c.noTitle, c.timeTitle) + c.columnTitles(compact = true)
                val widths = columnWidths(header.size)
                tableRow(header, widths, bold = true)
                c.rows.forEachIndexed { i, row ->
                    if (needPage(12f)) tableRow(header, widths, bold = true)
                    tableRow(listOf((i + 1).toString(), dateTimeString(row.time)) + c.cellTexts(row), widths, bold = false)
                }
            }
            if (c.settings.includeViolations) {
                heading(c.tr("Нарушения", "Violations"))
                if (c.violations.isEmpty()) text(c.tr("Нарушений нет", "No violations"), 10f)
                val widths = listOf(110f, 200f, 90f, 90f)
                c.violations.forEach { v ->
                    needPage(12f)
                    tableRow(listOf(dateTimeString(v.row.time), v.channelTitle, v.valueText, v.boundText), widths, bold = false)
                }
            }
            cs?.close()
            doc.save(out)
        }
    }

    private fun newPage() {
        cs?.close()
        val p = PDPage(page)
        doc.addPage(p)
        cs = PDPageContentStream(doc, p)
        y = page.height - 40f
    }

    /** Starts a new page when [h] does not fit; true when it did. */
    private fun needPage(h: Float): Boolean {
        if (y - h >= 40f) return false
        newPage()
        return true
    }

    private fun heading(s: String) {
        needPage(40f)
        y -= 8f
        text(s, 13f)
    }

    private fun text(s: String, size: Float, x: Float = left) {
        needPage(size + 4f)
        y -= size + 4f
        put(fit(s, right - x, size), size, x, y)
    }

    private fun put(s: String, size: Float, x: Float, yy: Float) {
        val st = cs!!
        st.beginText()
        st.setFont(font, size)
        st.newLineAtOffset(x, yy)
        st.showText(s.replace('\n', ' ').replace('\t', ' '))
        st.endText()
    }

    private fun columnWidths(n: Int): List<Float> {
        val rest = (right - left - 30f - 110f) / (n - 2).coerceAtLeast(1)
        return listOf(30f, 110f) + List((n - 2).coerceAtLeast(0)) { rest }
    }

    /** One line of cells, each cut to its column width. */
    private fun tableRow(cells: List<String>, widths: List<Float>, bold: Boolean) {
        val size = 8f
        needPage(size + 4f)
        y -= size + 4f
        var x = left
        cells.forEachIndexed { i, cell ->
            val w = widths.getOrElse(i) { 60f }
            put(fit(cell, w - 4f, size), size, x, y)
            x += w
        }
        if (bold) {
            cs!!.apply { setLineWidth(0.5f); moveTo(left, y - 2f); lineTo(x, y - 2f); stroke() }
        }
    }

    private fun width(s: String, size: Float) = font.getStringWidth(s) / 1000f * size

    private fun fit(s: String, w: Float, size: Float): String {
        if (width(s, size) <= w) return s
        var t = s
        while (t.isNotEmpty() && width("$t…", size) > w) t = t.dropLast(1)
        return "$t…"
    }

    private fun chart(s: ReportSeries) {
        val plot = chartPlot(s) ?: return
        val h = 130f
        val padL = 50f
        needPage(h + 30f)
        text(s.title, 10f)
        val top = y - 4f
        val bottom = top - h
        val x0 = left + padL
        val w = right - x0
        fun x(i: Int) = x0 + w * i / (s.values.size - 1).coerceAtLeast(1)
        fun yv(v: Double) = bottom + h * ((v - plot.min) / (plot.max - plot.min)).toFloat()
        val st = cs!!
        st.setLineWidth(0.5f)
        st.setStrokingColor(0.58f, 0.64f, 0.72f)
        st.addRect(x0, bottom, w, h)
        st.stroke()
        put(plot.label(plot.max), 8f, left, top - 8f)
        put(plot.label(plot.min), 8f, left, bottom)
        st.setStrokingColor(0.86f, 0.15f, 0.15f)
        st.setLineDashPattern(floatArrayOf(4f, 3f), 0f)
        plot.bounds.forEach { (v, caption) ->
            st.moveTo(x0, yv(v))
            st.lineTo(right, yv(v))
            st.stroke()
            put(caption(c), 7f, right - 70f, yv(v) + 2f)
        }
        st.setLineDashPattern(floatArrayOf(), 0f)
        st.setStrokingColor(0.15f, 0.39f, 0.92f)
        st.setLineWidth(0.8f)
        plot.segments.forEach { seg ->
            st.moveTo(x(seg.first()), yv(s.values[seg.first()]))
            seg.drop(1).forEach { i -> st.lineTo(x(i), yv(s.values[i])) }
            if (seg.size == 1) st.lineTo(x(seg.first()) + 0.5f, yv(s.values[seg.first()]))
            st.stroke()
        }
        st.setStrokingColor(0f, 0f, 0f)
        y = bottom - 4f
        c.rowsTimeRange()?.let { (a, b) ->
            y -= 10f
            put(a, 7f, x0, y)
            put(b, 7f, right - width(b, 7f), y)
        }
        y -= 6f
    }

    private companion object {
        const val FONT = "/fonts/DejaVuSans.ttf"
    }
}
