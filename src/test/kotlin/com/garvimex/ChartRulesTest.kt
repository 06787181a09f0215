/*
 * Checks the pure rules under the chart without a logger. The tests build an RHT logger's data in
 * memory, with two sessions of known T/RH values, and wrap it in a ChartState. They then check
 * point thinning, how sessions are joined with breaks between them, statistics that skip the
 * sensor-absent code, thresholds passed to the manager, and display settings that survive a
 * persist and restore.
 */
package com.garvimex

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.garvimex.common.AppLanguage
import com.garvimex.common.ChartDisplayPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.hid.DeviceService
import com.garvimex.reports.HazardThreshold
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The rules the chart rests on: thinning, session gaps, statistics, thresholds and saved settings. */
class ChartRulesTest {
    /**
     * Builds a session of n samples 60 s apart, so it ends at start + 60·(n−1). For example, n = 3
     * from 1_000_000 ends at 1_000_120.
     */
    private fun session(startSec: Long, n: Int) =
        SessionInfo(Instant.ofEpochSecond(startSec), Instant.ofEpochSecond(startSec + 60L * (n - 1)), n.toLong(), 4L * n, emptyList())

    /** An RHT logger's data: sessions of T/RH rows; T of the first session is [t1]. */
    private fun rhtState(t1: DoubleArray = doubleArrayOf(20.0, 21.0, 22.0)): ChartState {
        val s1 = session(1_000_000, t1.size)
        val s2 = session(2_000_000, 2)
        // The adjustment comes from zero flags and empty bytes. reuseParsedSession hands in ready
        // T and RH arrays for each session, so no raw data is parsed.
        val b = DeviceData.Builder(DeviceAdjust.createDeviceAdjust(DeviceType.ECLERK_M_RHT, DeviceFlags(0, 0), ByteArray(0)), listOf(s1, s2))
        b.reuseParsedSession(s1, listOf(t1, DoubleArray(t1.size) { 50.0 }))
        b.reuseParsedSession(s2, listOf(doubleArrayOf(30.0, 31.0), doubleArrayOf(60.0, 61.0)))
        val type = DeviceType.ECLERK_M_RHT
        return ChartState(b.build(), buildChartsChannelSettingsForCharts(type, null, false, false, AppLanguage.RU, "AH", "Td"))
    }

    @Test
    fun lttbKeepsEndpointsCountAndPeak() {
        // A 0..6 sawtooth over 1000 points with one spike of 99 at index 437.
        val values = DoubleArray(1000) { if (it == 437) 99.0 else (it % 7).toDouble() }
        // Thins the range 100..899 to 50 indices. The asserts require both endpoints and the spike
        // index to be kept.
        val idx = lttbDownsample(values, 100, 899, 50)
        assertEquals(50, idx.size)
        assertEquals(100, idx.first())
        assertEquals(899, idx.last())
        assertTrue(437 in idx)
        // Fewer points than the target: every index comes back.
        assertEquals((10..14).toList(), lttbDownsample(values, 10, 14, 50).toList())
    }

    @Test
    fun sessionsAreLaidEndToEndWithABoundaryBetween() {
        val st = rhtState()
        // The sessions are laid end to end: the first has three points, so the second starts at
        // index 3, and channel 0 is the two T arrays joined together.
        assertEquals(listOf(3), st.sessionStarts.toList())
        assertEquals(listOf(20.0, 21.0, 22.0, 30.0, 31.0), st.channels[0].toList())
        // Index 3 maps to the second session's start. Index 1 maps to 1_000_000 + 60.
        assertEquals(Instant.ofEpochSecond(2_000_000), st.timeAt(3))
        assertEquals(Instant.ofEpochSecond(1_000_060), st.timeAt(1))
        // The line from the last point of one session to the first of the next is broken.
        assertTrue(hasSessionBoundaryBetween(st.sessionStarts, 2, 4))
        assertFalse(hasSessionBoundaryBetween(st.sessionStarts, 0, 3))
        assertFalse(hasSessionBoundaryBetween(st.sessionStarts, 3, 5))
    }

    @OptIn(ExperimentalTestApi::class)
    @Test
    fun statisticsSkipTheSensorAbsentCode() = runComposeUiTest {
        // Fixes the unit and decimals so that the expected strings below do not depend on saved
        // preferences.
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        DisplayUnitsPrefs.setValueDecimals(1)
        // -327.68 is the sensor-absent value of the S100 temperature channel.
        val st = rhtState(doubleArrayOf(20.0, -327.68, 26.0))
        setContent { ChartSettingsPanel(st) }
        onNodeWithText("T (°C)").performClick()
        onNodeWithText("20.0").assertExists()
        onNodeWithText("26.8").assertExists()
        onNodeWithText("31.0").assertExists()
        onNodeWithText("-327.7").assertDoesNotExist()
    }

    @Test
    fun thresholdsReachTheManagerThroughTheCollector() = runBlocking {
        val st = rhtState()
        // Thresholds are switched on only for RH, with "30,5" read as 30.5. T has a min text but
        // its switch is off, so it comes out as HazardThreshold(null, null).
        st.channelSettings[1].thresholdsOn = true
        st.channelSettings[1].threshMinText = "30,5"
        st.channelSettings[1].threshMaxText = "70"
        st.channelSettings[0].threshMinText = "10"
        // Emitting through the collector is what puts the list into
        // manager.chartViolationThresholds.
        ChartThresholdCollector(DeviceService.manager).emit(st.violationThresholds())
        assertEquals(listOf(HazardThreshold(null, null), HazardThreshold(30.5, 70.0)), DeviceService.manager.chartViolationThresholds.value)
    }

    @Test
    fun displayPrefsPersistAndRestore() {
        val st = rhtState()
        // Non-default values are set, persisted, and then restored into a fresh state to prove
        // they were saved.
        st.showCursor = false
        st.xGridLines = 9
        st.axisTextSizeSp = 15f
        st.channelSettings[1].color = Color(0xFF6A1B9A)
        st.channelSettings[1].visible = false
        st.channelSettings[0].thresholdsOn = true
        st.channelSettings[0].threshMaxText = "25"
        ChartDisplayPrefs.persist(st)
        val again = rhtState()
        ChartDisplayPrefs.restore(again)
        assertFalse(again.showCursor)
        assertEquals(9, again.xGridLines)
        assertEquals(15f, again.axisTextSizeSp)
        assertEquals(Color(0xFF6A1B9A), again.channelSettings[1].color)
        assertFalse(again.channelSettings[1].visible)
        assertEquals(25.0, again.channelSettings[0].thresholdMax())
        // Back to the defaults for the other tests.
        ChartDisplayPrefs.persist(rhtState())
    }
}
