/*
 * Checks the Online screen's rules as plain functions, with no UI and no logger involved. It
 * covers when export is refused, how interval presets and typed times cut the sample buffer, what
 * report data a cut yields, which derived channels exist, and how channel bounds mark values.
 * Every cut works on one fixed buffer of 31 samples. Sample i lies (30 − i) × 10 min before last
 * and has temperature 20 + i and humidity 50.
 */
package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.common.fullDateTimeString
import com.garvimex.device.DeviceType
import com.garvimex.reports.ChannelFilter
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The rules behind the Online screen: export refusal, interval presets, derived channels, bounds. */
class OnlineRulesTest {
    private val last = 1_760_000_000_500L // a newest sample half a second past a whole second

    /** 31 RHT samples every 10 minutes over the 5 hours up to [last]. */
    private val points = List(31) { i -> LivePoint(i, doubleArrayOf(20.0 + i, 50.0), last - (30 - i) * 600_000L) }

    @Test
    fun exportIsRefusedWhilePollingOrWithFewerThanTwoPoints() {
        assertEquals(TrKey.ONLINE_EXPORT_ERR_RUNNING, onlineExportRefusal(active = true, points = 10))
        assertEquals(TrKey.ONLINE_EXPORT_ERR_NO_DATA, onlineExportRefusal(active = false, points = 1))
        // Two points is the smallest count that export accepts.
        assertNull(onlineExportRefusal(active = false, points = 2))
    }

    @Test
    fun intervalPresetsCutTheBufferToTheirHoursBeforeTheNewestSample() {
        fun keep(p: OnlineExportIntervalPreset): List<LivePoint> {
            // A preset with no window gives blank bounds on both sides.
            val (from, to) = p.window(last) ?: ("" to "")
            return cutOnlinePoints(points, p, from, to)
        }
        assertEquals(31, keep(OnlineExportIntervalPreset.WHOLE_BUFFER).size)
        // One hour back covers the samples at offsets 0 to 60 min, seven of them with both ends
        // included. Three hours back gives 19 samples in the same way.
        assertEquals(points.takeLast(7), keep(OnlineExportIntervalPreset.LAST_1H))
        assertEquals(points.takeLast(19), keep(OnlineExportIntervalPreset.LAST_3H))
        // Six hours is longer than the 5 h buffer, so all 31 samples stay.
        assertEquals(31, keep(OnlineExportIntervalPreset.LAST_6H).size)
        // Typed times: 2 h to 1 h before the newest sample; a blank side is open.
        val from = fullDateTimeString(Instant.ofEpochMilli(last - 7_200_000L))
        val to = fullDateTimeString(Instant.ofEpochMilli(last - 3_600_000L))
        // Sample 18 lies 120 min before last and sample 24 lies 60 min before it. subList(18, 24)
        // holds samples 18 through 23, so the sample at the "to" time is not kept.
        assertEquals(points.subList(18, 24), cutOnlinePoints(points, OnlineExportIntervalPreset.CUSTOM, from, to))
        // With "to" left blank, the thirteen samples 18 through 30 are kept.
        assertEquals(points.takeLast(13), cutOnlinePoints(points, OnlineExportIntervalPreset.CUSTOM, from, ""))
    }

    @Test
    fun reportDataSpansTheCutSamplesPerRawChannel() {
        val data = onlineReportData(DeviceType.ECLERK_M_RHT, points.takeLast(3))
        val session = data.sessions.single()
        assertEquals(Instant.ofEpochMilli(points[28].time), session.startDateTime)
        assertEquals(Instant.ofEpochMilli(last), session.endDateTime)
        // Channel 0 holds temperatures 20 + i for i = 28 to 30, and channel 1 holds the constant
        // humidity.
        assertEquals(listOf(48.0, 49.0, 50.0), data.data[session]!![0].toList())
        assertEquals(listOf(50.0, 50.0, 50.0), data.data[session]!![1].toList())
    }

    @Test
    fun dewPointAndAbsoluteHumidityExistOnlyWithTemperatureAndHumidity() {
        val rht = onlineDisplayChannels(DeviceType.ECLERK_M_RHT, AppLanguage.EN)
        // Two raw channels come first, followed by dew point and absolute humidity.
        assertEquals(listOf(false, false, true, true), rht.map { it.isDerived })
        val (dew, ah) = rht.drop(2)
        // At 20 °C and 50 % RH, the dew point is about 9.26 °C and the absolute humidity about
        // 8.62 g/m³.
        assertEquals(9.26, dew.valueIn(doubleArrayOf(20.0, 50.0), DeviceType.ECLERK_M_RHT), 0.01)
        assertEquals(8.62, ah.valueIn(doubleArrayOf(20.0, 50.0), DeviceType.ECLERK_M_RHT), 0.01)
        // A sensor-absent temperature gives no derived value.
        assertTrue(dew.valueIn(doubleArrayOf(-327.68, 50.0), DeviceType.ECLERK_M_RHT).isNaN())
        assertTrue(onlineDisplayChannels(DeviceType.ECLERK_M_2PT, AppLanguage.EN).none { it.isDerived })
    }

    @Test
    fun boundsMarkValuesOutsideThemButNotAbsentSensors() {
        val type = DeviceType.ECLERK_M_RHT
        val filters = listOf(ChannelFilter(min = 10.0, max = 30.0), ChannelFilter(max = 80.0))
        assertTrue(filters[0].marks(30.5, type))
        assertTrue(filters[0].marks(9.9, type))
        // The bounds are inclusive, so 30.0 is not marked, and the sensor-absent value is never
        // marked.
        assertTrue(!filters[0].marks(30.0, type) && !filters[0].marks(-327.68, type))
        // A filter with no bounds, or no filter at all, marks nothing.
        assertTrue(!ChannelFilter().marks(100.0, type) && !(null as ChannelFilter?).marks(100.0, type))
        // Samples at 20..50 °C: 31..50 lie above 30 °C; RH 50 % stays below 80 %.
        assertEquals(listOf(20, 0), onlineViolationCounts(points, filters, type))
        // Spaces are trimmed and a comma is accepted as the decimal separator. Text that is not a
        // number gives null.
        assertEquals(12.5, parseOnlineBound(" 12,5 "))
        assertNull(parseOnlineBound("abc"))
    }
}
