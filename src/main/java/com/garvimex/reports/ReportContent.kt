package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.common.parseDateTimeFlexible
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.formatChannelValue
import com.garvimex.device.isChannelNA
import java.time.Duration
import java.time.Instant
import java.util.Locale

/**
 * One plotted series of a report: a channel or a derived column, one value per report row (NaN
 * where missing), its bounds and how its values are written.
 */
internal class ReportSeries(
    val title: String,
    val values: DoubleArray,
    val threshold: HazardThreshold?,
    val format: (Double) -> String,
)

/** A value outside its channel's bounds. */
internal class ReportViolation(val row: DataRow, val channelTitle: String, val valueText: String, val boundText: String)

/**
 * What every export format writes, worked out once from the data and the settings: the rows of the
 * sessions that hold measurements (time-filtered as asked), the chosen channels, the derived columns,
 * the per-channel bounds and the values outside them.
 */
internal class ReportContent(data: DeviceData, val settings: ReportSettings) {
    val type = data.deviceType
    val lang = settings.appLang

    fun tr(ru: String, en: String): String = if (lang == AppLanguage.EN) en else ru

    /** Chosen channels with their raw indexes. */
    val channels: List<Pair<Int, DeviceChannel>> =
        type.uiChannelEntries().filter { settings.channelSelected.getOrElse(it.first) { true } }

    val sessions = data.sessions.filter { data.hasMeasurements(it) }

    val rows: List<DataRow> = run {
        val from = settings.timeFrom.takeIf { settings.timeFilterEnabled }?.let { parseDateTimeFlexible(it) }
        val to = settings.timeTo.takeIf { settings.timeFilterEnabled }?.let { parseDateTimeFlexible(it) }
        sessions.flatMap { s -> sessionRows(s, data.data[s].orEmpty()) }
            .filter { (from == null || !it.time.isBefore(from)) && (to == null || !it.time.isAfter(to)) }
    }

    val derived: List<PdfDerivedColumn> = run {
        val cfg = DerivedHygroConfig.forDeviceType(type)?.takeIf { settings.canShowDerivedHygro }
            ?: return@run emptyList()
        val (dewFull, ahFull) = reportExportDerivedHygroColumnTitles(lang)
        val (dewShort, ahShort) = reportExportPdfDerivedShortTitles(lang)
        fun from(calc: (Double, Double) -> Double): (DataRow) -> Double = { row ->
            val t = row.vals.getOrElse(cfg.tempRawIdx) { Double.NaN }
            val rh = row.vals.getOrElse(cfg.rhRawIdx) { Double.NaN }
            if (missing(t) || missing(rh)) Double.NaN else calc(t, rh)
        }
        listOfNotNull(
            PdfDerivedColumn(dewShort, dewFull, from(::calcDewPointC)).takeIf { settings.includeDerivedDewPoint },
            PdfDerivedColumn(ahShort, ahFull, from(::calcAbsoluteHumidityGm3)).takeIf { settings.includeDerivedAbsoluteHumidity },
        )
    }

    /** Full column titles (CSV, XLSX, HTML) or the compact ones of the PDF. */
    fun columnTitles(compact: Boolean): List<String> =
        channels.map { (raw, ch) ->
            if (compact) {
                reportExportPdfCompactChannelHeader(ch, raw, type, lang)
            } else {
                reportExportChannelColumnTitle(ch, raw, type, lang)
            }
        } + derived.map { if (compact) it.chartCaption else it.tableHeader }

    /** The texts of one row's value cells, in [columnTitles] order; "" for a missing value. */
    fun cellTexts(row: DataRow): List<String> =
        channels.map { (raw, _) -> channelText(row.vals.getOrElse(raw) { Double.NaN }, raw) } +
            derived.map { derivedText(it.valueAt(row)) }

    fun channelText(v: Double, raw: Int): String = if (v.isNaN()) "" else formatChannelValue(v, type, raw)

    private fun derivedText(v: Double): String =
        if (v.isNaN()) "" else String.format(Locale.ROOT, "%.${DisplayUnitsPrefs.valueDecimals()}f", v)

    private fun missing(v: Double) = v.isNaN() || isChannelNA(v, type)

    /** Bounds of each raw channel from the settings' filters. */
    fun threshold(raw: Int): HazardThreshold? =
        settings.channelFilters.getOrNull(raw)?.let { HazardThreshold(it.min, it.max) }

    /** True when the value of raw channel [raw] in [row] is present and outside its bounds. */
    fun violates(row: DataRow, raw: Int): Boolean {
        val v = row.vals.getOrElse(raw) { Double.NaN }
        return !missing(v) && violatesHazard(threshold(raw), v)
    }

    val violations: List<ReportViolation> = rows.flatMap { row ->
        channels.mapNotNull { (raw, ch) ->
            if (!violates(row, raw)) return@mapNotNull null
            val v = row.vals[raw]
            val thr = threshold(raw)
            val bound = if (thr?.min != null && v < thr.min) {
                "< ${channelText(thr.min, raw)}"
            } else {
                "> ${channelText(thr!!.max!!, raw)}"
            }
            ReportViolation(row, reportExportChannelColumnTitle(ch, raw, type, lang), channelText(v, raw), bound)
        }
    }

    /** The chart series: chosen channels, then the derived columns. */
    val series: List<ReportSeries> =
        channels.map { (raw, ch) ->
            ReportSeries(
                reportExportPdfCompactChannelHeader(ch, raw, type, lang),
                DoubleArray(rows.size) { i -> rows[i].vals.getOrElse(raw) { Double.NaN }.let { if (missing(it)) Double.NaN else it } },
                threshold(raw),
            ) { channelText(it, raw) }
        } + derived.map { col ->
            ReportSeries(col.chartCaption, DoubleArray(rows.size) { col.valueAt(rows[it]) }, null, ::derivedText)
        }

    /** Label / value lines of the summary section. */
    fun summaryLines(): List<Pair<String, String>> = buildList {
        fun addIf(label: String, value: String) { if (value.isNotBlank()) add(label to value.trim()) }
        addIf(tr("Документ", "Document"), settings.docName)
        addIf(tr("Объект", "Object"), settings.objName)
        addIf(tr("Организация", "Organization"), settings.orgName)
        addIf(tr("Исполнитель", "Executor"), settings.executor)
        val dev = settings.device
        add(tr("Прибор", "Device") to (dev?.let { "${it.typeTitle}, № ${it.serialNumber}" } ?: type.title))
        if (rows.isNotEmpty()) {
            add(tr("Период", "Period") to "${dateTimeString(rows.first().time)} — ${dateTimeString(rows.last().time)}")
        }
        add(tr("Сессий", "Sessions") to sessions.size.toString())
        add(tr("Измерений", "Measurements") to rows.size.toString())
        series.forEach { s ->
            val vals = s.values.filter { !it.isNaN() }
            if (vals.isNotEmpty()) {
                add(
                    s.title to "${tr("мин", "min")} ${s.format(vals.min())}, ${tr("сред", "avg")} " +
                        "${s.format(vals.average())}, ${tr("макс", "max")} ${s.format(vals.max())}"
                )
            }
        }
        add(tr("Нарушений", "Violations") to violations.size.toString())
        add(tr("Сформирован", "Generated") to dateTimeString(Instant.now()))
    }

    /** First and last row times as shown, or null without rows. */
    fun rowsTimeRange(): Pair<String, String>? =
        if (rows.isEmpty()) null else dateTimeString(rows.first().time) to dateTimeString(rows.last().time)

    val title: String get() = settings.docName.ifBlank { tr("Отчёт", "Report") }
    val timeTitle: String get() = tr("Время", "Time")
    val noTitle: String get() = "№"

    companion object {
        /**
         * Rows of one session: record i at start + i × interval, where the interval is the catalog
         * span over its measures count; values indexed by raw channel.
         */
        fun sessionRows(s: SessionInfo, channels: List<DoubleArray>): List<DataRow> {
            if (channels.isEmpty()) return emptyList()
            val n = channels.minOf { it.size }
            val stepMs = if (s.measuresCount > 1) {
                Duration.between(s.startDateTime, s.endDateTime).toMillis() / (s.measuresCount - 1)
            } else {
                0L
            }
            return List(n) { i ->
                DataRow(s.startDateTime.plusMillis(i * stepMs), DoubleArray(channels.size) { c -> channels[c][i] })
            }
        }
    }
}
