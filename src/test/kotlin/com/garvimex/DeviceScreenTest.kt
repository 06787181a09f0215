/*
 * Drives the Device screen, DeviceParameterTableScreen inside AsInApp, against an RHT logger that
 * is plugged before each test with a latched upper-threshold violation. Each test then checks what
 * the screen shows and what DeviceService.manager holds afterwards. Changes made through the
 * selectors and fields are confirmed with StandInLoggers.reread, which reads the logger again so
 * that the assertions see the device's state and not only the screen's. Every test runs in a 1400
 * × 2600 desktop window and waits for the type name before acting. Where a file chooser would have
 * to open, MockK supplies the file instead.
 */
package com.garvimex

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.garvimex.common.dateTimeString
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceStatus
import com.garvimex.device.LoggerTemplate
import com.garvimex.hid.DeviceService
import com.garvimex.hid.UsbCommands
import io.mockk.every
import io.mockk.mockkStatic
import io.mockk.unmockkStatic
import kotlinx.coroutines.runBlocking
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/**
 * The Device screen as App shows it for Screen.Device, on a hazard-capable RHT with a latched
 * violation; the window is tall enough to show every card.
 */
@OptIn(ExperimentalTestApi::class)
class DeviceScreenTest {
    /**
     * A getter, so each use reads DeviceService.manager at that moment.
     */
    private val manager get() = DeviceService.manager

    /**
     * The latch option starts the logger with hazardTriggeredHi set, and the last test depends on
     * that.
     */
    @BeforeTest
    fun plugLogger() = StandInLoggers.use("RHT:1201:latch", 1201)

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    private fun ComposeUiTest.showScreen() {
        setContent { AsInApp { DeviceParameterTableScreen() } }
        // Tests act only after the type name appears, which shows that the device has been read
        // into the screen.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("EClerk-M-RHT-A").fetchSemanticsNodes().isNotEmpty() }
    }

    /**
     * Finds an editable node by its current text, so after a replacement the same field is found
     * by its new value.
     */
    private fun ComposeUiTest.field(text: String) = onNode(hasSetTextAction() and hasText(text))

    /**
     * Waits up to timeoutMs, 30 s by default, for any node whose text is exactly this.
     */
    private fun ComposeUiTest.awaitText(text: String, timeoutMs: Long = 30_000) =
        waitUntil(timeoutMillis = timeoutMs) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun showsTypeNameSerialFirmwareAndStatus() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // The name is shown in quotes, while the serial alone appears as a separate node.
        onNodeWithText("\"RHT 1201\"").assertExists()
        onNodeWithText("1201").assertExists()
        onNodeWithText(manager.device!!.firmwareVersion).assertExists()
        onAllNodesWithText("Off").onFirst().assertExists()
    }

    @Test
    fun statusChangesAskBeforeStoppingTheRecording() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // Going from OFF to ON needs no confirmation: picking On in the status selector applies it
        // at once.
        onAllNodesWithText("Off").onFirst().performClick()
        onNodeWithText("On").performClick()
        waitUntil(timeoutMillis = 10_000) { manager.device!!.status == DeviceStatus.ON }

        // ON to WAIT stops the recording, so it waits for the confirmation.
        onAllNodesWithText("On").onFirst().performClick()
        onNodeWithText("Waiting for start").performClick()
        onNodeWithText("Switching to Waiting for start will stop the current session recording.").assertExists()
        // The logger stays ON until the dialog is confirmed.
        assertEquals(DeviceStatus.ON, manager.device!!.status)
        onNodeWithText("Stop and save session").performClick()
        waitUntil(timeoutMillis = 10_000) { manager.device!!.status == DeviceStatus.WAIT }

        onAllNodesWithText("Waiting for start").onFirst().performClick()
        // onLast picks the menu's Off entry from among several nodes with that text.
        onAllNodesWithText("Off").onLast().performClick()
        waitUntil(timeoutMillis = 10_000) { manager.device!!.status == DeviceStatus.OFF }
        // Reading the logger again shows that OFF reached the device and is not only shown on
        // screen.
        StandInLoggers.reread()
        assertEquals(DeviceStatus.OFF, manager.device!!.status)
    }

    @Test
    fun statusChangedByTheManagerIsShown() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // Not through the screen's selector: the status badge and the Status row must still follow.
        assertTrue(runBlocking { manager.applyDeviceStatusChange(DeviceStatus.ON) })
        // Two "On" nodes, the badge and the Status row, mean both followed the change.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("On").fetchSemanticsNodes().size == 2 }
    }

    @Test
    fun clockIsReadAndSynced() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // The logger's clock is put an hour back, then read and synced from the Time card.
        val hourAgo = instantToDeviceEpochSeconds(Instant.now().minusSeconds(3600)).toInt()
        // TIME_SET is followed by the four bytes of hourAgo, lowest first: shifts of 0, 8, 16 and
        // 24 bits, each cut to a byte by toByte.
        DeviceService.performReport(listOf(UsbCommands.TIME_SET.value) + List(4) { (hourAgo shr 8 * it).toByte() })
        onNodeWithText("Refresh").performClick()
        // The clock has to read close to 3600 s behind the PC, with 10 s allowed either way.
        waitUntil(timeoutMillis = 10_000) { Duration.between(manager.deviceTime.value, Instant.now()).seconds in 3590..3610 }
        // The clock may be read again meanwhile: the card must show the latest reading.
        waitUntil(timeoutMillis = 30_000) {
            onAllNodesWithText(dateTimeString(manager.deviceTime.value!!)).fetchSemanticsNodes().isNotEmpty()
        }

        onNodeWithText("Sync with PC").performClick()
        // After the sync, the logger's clock must be within 5 s of the PC's, in either direction.
        waitUntil(timeoutMillis = 10_000) { Duration.between(manager.deviceTime.value, Instant.now()).abs().seconds < 5 }
    }

    @Test
    fun configIsCheckedWrittenAndReadBack() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // Each of the following click pairs opens a selector at its current value and picks a new
        // one: the interval from 10 s to 5 min, then the record type, then the start type.
        field("RHT 1201").performTextReplacement("Room A")
        onNodeWithText("10 s").performClick()
        onNodeWithText("5 min").performClick()
        onNodeWithText("Instant value").performClick()
        onNodeWithText("Average over interval").performClick()
        onNodeWithText("Immediately").performClick()
        onNodeWithText("By button").performClick()

        // A start delay over 60 minutes is refused before anything is written.
        onAllNodes(hasSetTextAction() and hasText("0")).onFirst().performTextReplacement("75")
        onNodeWithText("Save").performClick()
        awaitText("Start delay: enter a whole number from 0 to 60 min")
        // The name is still RHT 1201, which shows that the refused save wrote nothing.
        assertEquals("RHT 1201", manager.device!!.config.name)

        // The delay field now reads 75, so it is found by that text.
        field("75").performTextReplacement("5")
        onNodeWithText("Save").performClick()
        // The interval changed, so the sessions are erased before the write, after a confirmation.
        onNodeWithText("Write").performClick()
        awaitText("Saved ✓")
        StandInLoggers.reread()
        val cfg = manager.device!!.config
        assertEquals("Room A", cfg.name)
        // 5 min is 300 s, and only the low 16 bits of period are compared.
        assertEquals(300, cfg.period and 0xFFFF)
        assertEquals(DeviceConfig.RecordType.AVERAGE, cfg.recordType)
        assertEquals(DeviceConfig.StartType.BUTTON, cfg.startType)
        assertEquals(5, cfg.startDelayMinutes)
    }

    @Test
    fun templateIsSavedAppliedAndDeleted() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        field("RHT 1201").performTextReplacement("Cold room")
        onNodeWithText("Save template").performClick()
        // The dialog's name field is the last editable node, and the dialog's Save button is the
        // last Save.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("cold-room")
        onAllNodesWithText("Save").onLast().performClick()
        awaitText("Template \"cold-room\" saved")
        // The first element of each listed pair is the name typed in the dialog.
        assertTrue(LoggerTemplate.listTemplates().any { it.first == "cold-room" })

        field("Cold room").performTextReplacement("Other")
        // Applying the dropdown entry shown as "Cold room" puts that name back into the field that
        // was changed to Other.
        onNodeWithText("Template ▾").performClick()
        onNodeWithText("Cold room").performClick()
        field("Cold room").assertExists()
        awaitText("Template applied")

        onNodeWithText("Template ▾").performClick()
        // × in the dropdown deletes the template, and the message below confirms it.
        onNodeWithText("×").performClick()
        awaitText("Template \"Cold room\" deleted")
        assertFalse(LoggerTemplate.listTemplates().any { it.first == "cold-room" })
    }

    @Test
    fun configIsSavedToEclFile() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        // The Swing save chooser cannot open without a screen; it answers with this file instead.
        val file = File.createTempFile("config-1201", ".ecl").apply { deleteOnExit() }
        // Replaces the top-level functions compiled into FileDialogsKt, so that pickSaveEclFile
        // can be given an answer.
        mockkStatic("com.garvimex.FileDialogsKt")
        try {
            // Only a call that suggests the name config-1201.ecl gets the temp file.
            every { pickSaveEclFile("config-1201.ecl") } returns file
            showScreen()
            onNodeWithText("Save to file").performClick()
            // The status text that names the file shows the write has finished.
            waitUntil(timeoutMillis = 30_000) { onAllNodes(hasText(file.name, substring = true)).fetchSemanticsNodes().isNotEmpty() }
            // The file is decoded as windows-1251 and must contain the logger's name.
            assertTrue(String(file.readBytes(), charset("windows-1251")).contains("RHT 1201"))
        } finally {
            // Restored in finally, so the replacement is removed even when the test fails.
            unmockkStatic("com.garvimex.FileDialogsKt")
        }
    }

    @Test
    fun latchIsClearedAndThresholdsWritten() = runDesktopComposeUiTest(width = 1400, height = 2600) {
        showScreen()
        // This flag was set by the latch option of the plugged logger.
        assertTrue(manager.device!!.config.hazardTriggeredHi)
        onNodeWithText("Upper threshold violation detected").assertExists()
        onNodeWithText("Clear violation on device").performClick()
        // Once cleared, the latched-violation block goes away with the config read back.
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText("Upper threshold violation detected").fetchSemanticsNodes().isEmpty() }
        // Reads the logger again to see the flag cleared on the device itself.
        StandInLoggers.reread()
        assertFalse(manager.device!!.config.hazardTriggeredHi)

        // The upper level 30 °C becomes 40 °C; on this logger the write erases old sessions first.
        field("30").performTextReplacement("40")
        onNodeWithText("Write thresholds").performClick()
        // Confirms the erase of the old sessions that this write needs.
        onNodeWithText("Write").performClick()
        awaitText("Thresholds written, old sessions erased")
        StandInLoggers.reread()
        // hazardLvlHi holds hundredths of a degree, so 40 °C is stored as 4000.
        assertEquals(4000, manager.device!!.config.hazardLvlHi)
    }
}
