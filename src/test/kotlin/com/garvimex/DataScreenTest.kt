/*
 * Drives the Data screen through its buttons against a logger plugged with StandInLoggers.use, and
 * checks both the text on screen and DeviceService.manager's dataFlow. Each test waits until the
 * manager has read the session list, shows DataScreen inside AsInApp, waits for the "No data"
 * placeholder and then loads sessions. Row numbers follow from the session sizes: 360 + 720 + 1080
 * = 2160 in all. loadedScreen returns the DataNavigationRetained it was given, so later steps can
 * reach its viewModel. StandInLoggers.restore runs after every test.
 */
package com.garvimex

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.dateTimeString
import com.garvimex.hid.DeviceService
import com.garvimex.reports.calcDewPointC
import java.io.File
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/**
 * The Data screen as App shows it for Screen.Data, on an RHT stand-in without hazard support, so
 * nothing is loaded at start; its three sessions hold 360, 720 and 1080 records every 10 s.
 */
@OptIn(ExperimentalTestApi::class)
class DataScreenTest {
    /**
     * A getter, so each use reads DeviceService.manager at that moment instead of keeping a value
     * captured when the test object was built.
     */
    private val manager get() = DeviceService.manager

    /**
     * Runs after each test, whether the test passed or failed.
     */
    @AfterTest
    fun unplug() = StandInLoggers.restore()

    /**
     * Waits up to 30 s until at least one node carries the text, either exactly or, with
     * substring, as part of a longer text. waitUntil fails the test when the time runs out.
     */
    private fun ComposeUiTest.awaitText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty() }

    /** Plugs a logger and waits until its session list is read (nothing is loaded at start). */
    private fun plug(serial: Int) {
        // The spec names the logger kind, the serial and the nohazard option, and the serial is
        // also passed as the second argument.
        StandInLoggers.use("RHT:$serial:nohazard", serial)
        // Both conditions are needed, because a list that is not empty can still be mid-read while
        // isLoadingState is true.
        StandInLoggers.await("session list") { manager.sessionInfos.value.isNotEmpty() && !manager.isLoadingState.value }
    }

    /** Plugs a logger, shows the screen and loads all its sessions with the toolbar button. */
    private fun ComposeUiTest.loadedScreen(serial: Int, retained: DataNavigationRetained = DataNavigationRetained()): DataNavigationRetained {
        plug(serial)
        setContent { AsInApp { DataScreen(retained) } }
        // "No data" shows that nothing was loaded before the button is pressed.
        awaitText("No data")
        onNodeWithText("Load all").performClick()
        // A count of three in the label means every session is in the table.
        awaitText("In table: all sessions (3)")
        return retained
    }

    @Test
    fun loadAllShowsTheRowsOfEverySession() = runComposeUiTest {
        plug(1501)
        setContent { AsInApp { DataScreen(DataNavigationRetained()) } }
        awaitText("No data")
        // This test uses the Load data button rather than Load all, and it also loads every
        // session.
        onNodeWithText("Load data").performClick()
        awaitText("In table: all sessions (3)")
        // dataFlow holds the loaded sessions, and the first session's start time must appear as a
        // row.
        val sessions = manager.dataFlow.value!!.sessions
        onNodeWithText(dateTimeString(sessions[0].startDateTime)).assertExists()
        // Numbered across the sessions; the last row is at the last session's end.
        onNodeWithText("No.").performClick()
        // The first click changes the header to "No. ▲", so the second click has to target that
        // text. After it, the highest row number, 2160, is on screen together with the last
        // session's end time.
        onNodeWithText("No. ▲").performClick()
        onNodeWithText("2160").assertExists()
        onNodeWithText(dateTimeString(sessions[2].endDateTime)).assertExists()
    }

    @Test
    fun chosenSessionsAloneAreLoaded() = runComposeUiTest {
        plug(1502)
        setContent { AsInApp { DataScreen(DataNavigationRetained()) } }
        awaitText("No data")
        onNodeWithText("Select sessions").performClick()
        // Ticks sessions 1 and 3 and leaves session 2 out.
        onNodeWithText("#1 ", substring = true).performClick()
        onNodeWithText("#3 ", substring = true).performClick()
        onNodeWithText("Load selected").performClick()
        awaitText("In table: all sessions (2)")
        val catalog = manager.sessionInfos.value
        // Only the two chosen catalog entries reach dataFlow, in catalog order.
        assertEquals(listOf(catalog[0], catalog[2]), manager.dataFlow.value!!.sessions)
        onNodeWithText("No.").performClick()
        onNodeWithText("No. ▲").performClick()
        // With the numbers sorted high to low, the top number is 360 + 1080 = 1440, the rows of
        // sessions 1 and 3 together.
        onNodeWithText("1440").assertExists()
    }

    @Test
    fun refreshListShowsWhatTheLoggerRecordedSince() = runComposeUiTest {
        loadedScreen(1503)
        // ON opens a session with its first record, OFF closes it.
        runBlocking {
            // Each call must report success. Together they leave one new, closed session on the
            // logger.
            assertTrue(manager.ensureOnlineStatusOn())
            assertTrue(manager.ensureOnlineStatusOff())
        }
        // Refresh list reads the session list again, and the table's label now counts four
        // sessions.
        onNodeWithText("Refresh list").performClick()
        awaitText("In table: all sessions (4)")
    }

    @Test
    fun sortByTimeTurnsTheTable() = runComposeUiTest {
        loadedScreen(1504)
        // The end of the third and last session, which is the newest record.
        val last = manager.dataFlow.value!!.sessions[2].endDateTime
        // After the first click the order is ascending, so the newest row, numbered 2160, is not
        // among the nodes shown.
        onNodeWithText("Measurement time").performClick()
        onNodeWithText("2160").assertDoesNotExist()
        // The second click turns the arrow to ▼ and brings row 2160, with the last end time, onto
        // the screen.
        onNodeWithText("Measurement time ▲").performClick()
        onNodeWithText("Measurement time ▼").assertExists()
        onNodeWithText("2160").assertExists()
        onNodeWithText(dateTimeString(last)).assertExists()
    }

    @Test
    fun dewPointAndAbsoluteHumidityColumnsForTheRhtLogger() = runComposeUiTest {
        loadedScreen(1505)
        // Td / AH opens a menu of derived columns, and each of its two entries is switched on in
        // turn.
        onNodeWithText("Td / AH").performClick()
        onNodeWithText("Dew point (Td, °C)").performClick()
        onNodeWithText("Absolute humidity (AH, g/m³)").performClick()
        // The menu and the table header both name the columns now.
        assertEquals(2, onAllNodesWithText("Dew point (Td, °C)").fetchSemanticsNodes().size)
        assertEquals(2, onAllNodesWithText("Absolute humidity (AH, g/m³)").fetchSemanticsNodes().size)
        val data = manager.dataFlow.value!!
        // ch is indexed by channel and then by record. ch[0][0] and ch[1][0] are the first
        // record's two channel values, which calcDewPointC takes.
        val ch = data.data.getValue(data.sessions[0])
        // Locale.ROOT gives a dot as the decimal separator, and the number of decimals comes from
        // DisplayUnitsPrefs, so the string is built the way the cell shows it. onFirst is used
        // because the same value can show up in several rows.
        val td = String.format(Locale.ROOT, "%.${DisplayUnitsPrefs.valueDecimals()}f", calcDewPointC(ch[0][0], ch[1][0]))
        onAllNodesWithText(td).onFirst().assertExists()
    }

    @Test
    fun analysisShowsOneSessionsStartEndCountAndInterval() = runComposeUiTest {
        val retained = loadedScreen(1506)
        onAllNodesWithText("Session analysis").onFirst().performClick()
        // One row per session, under titles the screen draws itself.
        assertEquals(3, retained.viewModel.uiState.value.dataRows.size)
        // A Russian title must be absent while the screen shows English labels.
        onNodeWithText("Конец записи").assertDoesNotExist()
        // 720 is the record count of session 2, and clicking it opens that session's details.
        onNodeWithText("720").performClick()
        onNodeWithText("Session 2").assertExists()
        onNodeWithText("720 meas.").assertExists()
        // Every session was recorded at a 10 s interval.
        onNodeWithText("10 s").assertExists()
        val s = manager.dataFlow.value!!.sessions[1]
        // onLast is used because more than one node shows this start time.
        onAllNodesWithText(dateTimeString(s.startDateTime)).onLast().assertExists()
        // Load all already loaded the records, so the notice about unloaded data stays hidden.
        onNodeWithText("Measurement data for this session is not loaded into memory").assertDoesNotExist()
    }

    @Test
    fun anOpenedEclFileShowsItsSessions() = runComposeUiTest {
        val retained = loadedScreen(1507)
        val file = File.createTempFile("data", ".ecl").apply { deleteOnExit() }
        // Saves to the file while the three sessions of logger 1507 are loaded; the call must
        // return true.
        assertTrue(manager.saveEclConfig(file))
        // A logger with no sessions, so the rows can only come from the file.
        StandInLoggers.use("RHT:1508:nohazard:empty", 1508)
        // Refreshing against the empty logger clears the loaded data, which is why "No data" comes
        // back.
        retained.viewModel.refreshSessionListAndLoadedData()
        awaitText("No data")
        // Opening the file alone puts the three sessions back into dataFlow.
        manager.loadEclConfig(file)
        awaitText("In table: all sessions (3)")
        onNodeWithText(dateTimeString(manager.dataFlow.value!!.sessions[0].startDateTime)).assertExists()
    }
}
