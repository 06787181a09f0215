package com.garvimex

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceService
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * CalibrationScreenLegacy as App's Screen.Calibration branch composes it: the first row of each
 * logger type measures once and writes the new coefficient, and a fresh measurement then reads
 * the reference value.
 */
@OptIn(ExperimentalTestApi::class)
class CalibrationScreenTest {
    private val manager get() = DeviceService.manager

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    /**
     * Replaces the text of the first editable field with the target and clicks the first "Write"
     * button. It then waits for the status text and for loading to end, since the write is
     * followed by a session re-read.
     */
    private fun ComposeUiTest.writeFirstRow(target: String, done: String) {
        setContent { AsInApp { CalibrationScreenLegacy() } }
        onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(target)
        onAllNodesWithText("Write").onFirst().performClick()
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(done).fetchSemanticsNodes().isNotEmpty() }
        StandInLoggers.await("sessions re-read") { !manager.isLoadingState.value }
    }

    /**
     * Takes one measurement and returns the value of the given channel; the !! throws if no
     * measurement comes back.
     */
    private fun measured(channel: Int) = runBlocking { manager.oneMeasureAndReadLastMeasure()!!.values[channel] }

    @Test
    fun twoPointT1OffsetReadsBack() = runComposeUiTest {
        StandInLoggers.use("2PT:1301", 1301)
        // The target is typed with a decimal comma, "25,5", and is expected back below as 25.5
        // within 0.1.
        writeFirstRow("25,5", "T1 смещение рассчитано")
        StandInLoggers.reread()
        // The first user coefficient of the two-point adjustment must have moved away from zero
        // after the write.
        assertTrue((manager.device!!.adjust as DeviceAdjustPT).udata[0] != 0f)
        assertEquals(25.5, measured(0), 0.1)
        // The block's checksum was renewed: a config write checks it.
        assertTrue(manager.writeConfig(), manager.lastConfigWriteError)
    }

    @Test
    fun kOffsetReadsBack() = runComposeUiTest {
        StandInLoggers.use("K:1302", 1302)
        writeFirstRow("30", "K: смещение (Legacy)")
        StandInLoggers.reread()
        // For the K logger, element 4 of the adjustment data holds the written offset, and channel
        // 1 is the one read back.
        assertTrue((manager.device!!.adjust as DeviceAdjustK).data[4] != 0f)
        assertEquals(30.0, measured(1), 0.1)
        assertTrue(manager.writeConfig(), manager.lastConfigWriteError)
    }
}
