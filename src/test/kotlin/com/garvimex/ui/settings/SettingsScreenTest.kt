/*
 * Drives the full App in a desktop Compose test window against a connected logger: theme,
 * language, units and date pattern settings, log export, the bug report dialog, the device clock
 * and erasing data. The companion starts the shared DeviceService once and waits for a device and
 * an idle loading state. Each test resets the preferences to Russian, Celsius, default date
 * patterns and a light theme. The save chooser is replaced by a MockK static stub, which both
 * tests that use it remove in a finally block. Tests change the real device state, and the erase
 * test records a session again at its end.
 */
package com.garvimex.ui.settings

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import com.garvimex.App
import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppDirs
import com.garvimex.common.AppLanguage
import com.garvimex.common.DEFAULT_DATE_PATTERN
import com.garvimex.common.DEFAULT_DATE_TIME_PATTERN
import com.garvimex.common.DateFormatPrefs
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.dateTimeString
import com.garvimex.common.deviceTimeTextOrDash
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.UsbCommands
import com.garvimex.logging.AppLogger
import com.garvimex.logging.LOG_EXPORT_PASSWORD_FILE
import com.garvimex.pickSaveReportFile
import com.garvimex.theme.LocalThemeIsDark
import com.russhwolf.settings.Settings
import io.mockk.coEvery
import io.mockk.mockkStatic
import io.mockk.unmockkStatic
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlin.test.fail
import kotlinx.coroutines.runBlocking
import net.lingala.zip4j.ZipFile
import org.junit.jupiter.api.BeforeAll

/**
 * The Settings screen and the bug report dialog, opened from the sidebar of the window's content,
 * with the HID service started as main() starts it, over the logger stand-in (stubs/hidapi on
 * -Djna.library.path).
 */
@OptIn(ExperimentalTestApi::class)
class SettingsScreenTest {
    companion object {
        /**
         * Read through a getter, so each use sees the manager that DeviceService holds at that
         * moment.
         */
        private val manager get() = DeviceService.manager

        /**
         * Polls cond every 50 ms and fails the test after 30 s; it blocks the calling thread while
         * waiting.
         */
        private fun await(what: String, cond: () -> Boolean) {
            val end = System.currentTimeMillis() + 30_000
            while (!cond()) {
                if (System.currentTimeMillis() > end) fail("timed out waiting for $what")
                Thread.sleep(50)
            }
        }

        @JvmStatic
        @BeforeAll
        fun connectLogger() {
            // The service is shared by the test classes of this run; start it unless it is up.
            if (manager.device == null) DeviceService.start()
            // Waits for both a device and a finished load, so the first test does not open a
            // half-loaded screen.
            await("connected logger") { manager.device != null && !manager.isLoadingState.value }
        }
    }

    /**
     * Passed to App through LocalThemeIsDark, so the theme test can read what the switch set.
     */
    private val themeIsDark = mutableStateOf(false)
    /**
     * A getter, so the path follows the data directory in effect when it is read.
     */
    private val passwordFile: File get() = AppDirs.file(LOG_EXPORT_PASSWORD_FILE)

    /**
     * Looks text up in the language currently stored, so expected strings follow a language switch
     * made during a test.
     */
    private fun text(key: TrKey, vararg args: Any?) = I18n.string(UiLanguagePrefs.language(), key, *args)

    @BeforeTest
    fun startFromDefaults() {
        UiLanguagePrefs.setLanguage(AppLanguage.RU)
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        DateFormatPrefs.setUseSystemFormat(false)
        DateFormatPrefs.setDateTimePattern(DEFAULT_DATE_TIME_PATTERN)
        DateFormatPrefs.setDatePattern(DEFAULT_DATE_PATTERN)
        Settings().putBoolean("theme", false)
    }

    @AfterTest
    fun restoreLanguage() = UiLanguagePrefs.setLanguage(AppLanguage.RU)

    private fun ComposeUiTest.startApp() {
        // The theme flag belongs to this test instance, so reading themeIsDark shows what the UI
        // set.
        setContent { CompositionLocalProvider(LocalThemeIsDark provides themeIsDark) { App() } }
    }

    private fun ComposeUiTest.openSettings() {
        startApp()
        // Settings is reached through the sidebar button, found by its content description.
        onNodeWithContentDescription(text(TrKey.NAV_SETTINGS)).performClick()
    }

    /**
     * Scrolls first, since the target may lie below the visible part of the screen.
     */
    private fun ComposeUiTest.click(key: TrKey) = onNodeWithText(text(key)).performScrollTo().performClick()

    /** The save chooser answers [target] and records the suggested name and the title it was given. */
    private fun answerSaveChooser(target: File, asked: MutableList<String>) {
        // Mocks the functions of the file that holds pickSaveReportFile; the caller must unmock
        // them afterwards.
        mockkStatic("com.garvimex.FileDialogsKt")
        coEvery { pickSaveReportFile(any(), any(), any()) } answers {
            // Argument 1 is recorded first and argument 3 second, so the bug report test reads
            // them as asked[0] and asked[1].
            asked += firstArg<String>()
            asked += thirdArg<String>()
            target
        }
    }

    /** Confirms the open log export dialog and waits for its outcome line. */
    private fun ComposeUiTest.confirmExport(outcome: String) {
        onNodeWithText(text(TrKey.SETTINGS_LOG_EXPORT_BTN)).performClick()
        // Waits up to 10 s for any node containing the outcome text, because the line appears only
        // once the export has finished.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(outcome, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    /** Whether the clock value of the Settings section is [shift] seconds off the PC clock, give or take 3 s. */
    private fun ComposeUiTest.settingsClockShows(shift: Long): Boolean {
        val expected = Instant.now().plusSeconds(shift)
        // Accepts offsets from -3 to +3 s. For a shift of -3600 this matches any shown time from
        // 3603 s to 3597 s behind the PC clock.
        return (-3L..3L).any { d ->
            val value = hasText(deviceTimeTextOrDash(expected.plusSeconds(d), true))
            // Only a value next to the device time label counts, not another time shown elsewhere
            // on the screen.
            onAllNodes(value and hasAnySibling(hasText(text(TrKey.SETTINGS_TIME_DEVICE)))).fetchSemanticsNodes().isNotEmpty()
        }
    }

    private fun assertZipHoldsTheLog(zip: File, password: String) {
        val out = createTempDirectory("eclerk-unzip")
        ZipFile(zip, password.toCharArray()).use {
            assertTrue(it.isEncrypted)
            it.extractFile("eclerk.log", out.toString())
        }
        // Any non-empty extracted log is accepted here; the log's content is checked in
        // LoggingTest.
        assertTrue(out.resolve("eclerk.log").toFile().readText().isNotEmpty())
    }

    @Test
    fun themeSwitchTurnsDarkAndIsStoredForTheNextStart() = runDesktopComposeUiTest(1400, 900) {
        openSettings()
        // The theme switch is taken to be the first toggleable node on the Settings screen.
        onAllNodes(isToggleable()).onFirst().performClick()
        assertTrue(themeIsDark.value)
        // The choice must be stored under the theme key, not only held in state.
        assertTrue(Settings().getBoolean("theme", false))
        onNodeWithText(text(TrKey.SETTINGS_THEME_DARK)).assertExists()
    }

    @Test
    fun languageChipSwitchesTheTextsAndIsKept() = runDesktopComposeUiTest(1400, 900) {
        openSettings()
        click(TrKey.SETTINGS_LANG_EN)
        assertEquals(AppLanguage.EN, UiLanguagePrefs.language())
        onNodeWithText(I18n.string(AppLanguage.EN, TrKey.SETTINGS_UNITS_APPLY)).assertExists()
        onNodeWithContentDescription(I18n.string(AppLanguage.EN, TrKey.NAV_SETTINGS)).assertExists()
        // The Russian label must be gone, which shows the texts were replaced rather than added
        // to.
        onNodeWithText(I18n.string(AppLanguage.RU, TrKey.SETTINGS_UNITS_APPLY)).assertDoesNotExist()
    }

    @Test
    fun unitsAreSavedOnlyByApply() = runDesktopComposeUiTest(1400, 900) {
        openSettings()
        // Apply must also raise the units version counter.
        val before = DisplayUnitsPrefs.version.value
        click(TrKey.SETTINGS_UNITS_TEMP_F)
        // Choosing Fahrenheit alone stores nothing.
        assertEquals(TemperatureDisplayUnit.CELSIUS, DisplayUnitsPrefs.temperatureUnit())
        click(TrKey.SETTINGS_UNITS_APPLY)
        assertEquals(TemperatureDisplayUnit.FAHRENHEIT, DisplayUnitsPrefs.temperatureUnit())
        assertTrue(DisplayUnitsPrefs.version.value > before)
    }

    @Test
    fun datePatternIsAppliedAndABadOneFallsBack() = runDesktopComposeUiTest(1400, 900) {
        openSettings()
        // The date-time pattern field is taken to be the first editable text field on the screen.
        val dateTimeField = onAllNodes(hasSetTextAction()).onFirst()
        dateTimeField.performScrollTo().performTextReplacement("yyyy/MM/dd HH:mm")
        click(TrKey.SETTINGS_APPLY)
        assertEquals("yyyy/MM/dd HH:mm", DateFormatPrefs.dateTimePattern())
        // The example line must show today's date in the new pattern.
        onNodeWithText(text(TrKey.SETTINGS_DATE_EXAMPLE), substring = true)
            .assert(hasText(DateTimeFormatter.ofPattern("yyyy/MM/dd").format(LocalDate.now()), substring = true))

        // After an invalid pattern is applied, dateTimeString must format with the default
        // date-time pattern.
        dateTimeField.performTextReplacement("yyyy bbb")
        click(TrKey.SETTINGS_APPLY)
        val now = Instant.now()
        assertEquals(DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_PATTERN).withZone(ZoneId.systemDefault()).format(now), dateTimeString(now))
    }

    @Test
    fun logExportWritesAnEncryptedZipAndRefusesAMissingOrShortPassword() = runDesktopComposeUiTest(1400, 900) {
        AppLogger.info("Test", "settings export")
        val target = createTempDirectory("eclerk-export").resolve("logs.zip").toFile()
        val asked = mutableListOf<String>()
        answerSaveChooser(target, asked)
        try {
            openSettings()
            // A missing file and a short secret must both end in the prepare-failed line, after
            // which the dialog is cancelled.
            for (password in listOf(null, "short")) {
                if (password == null) passwordFile.delete() else passwordFile.writeText(password)
                click(TrKey.SETTINGS_DIAG_EXPORT_BTN)
                confirmExport(text(TrKey.SETTINGS_LOG_EXPORT_PREPARE_FAILED))
                onNodeWithText(text(TrKey.SETTINGS_CANCEL)).performClick()
            }
            // The save chooser was never called, so a bad password stops the export before any
            // file is picked.
            assertTrue(asked.isEmpty())

            passwordFile.writeText("zip-secret-1")
            click(TrKey.SETTINGS_DIAG_EXPORT_BTN)
            confirmExport(text(TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX))
            assertZipHoldsTheLog(target, "zip-secret-1")
        } finally {
            // Removes the static stub even when an assertion failed, so later tests get the real
            // chooser.
            unmockkStatic("com.garvimex.FileDialogsKt")
        }
    }

    @Test
    fun bugReportDialogOpensFromTheSidebarAndExportsTheLogs() = runDesktopComposeUiTest(1400, 900) {
        AppLogger.info("Test", "bug report export")
        val target = createTempDirectory("eclerk-bug").resolve("report.zip").toFile()
        val asked = mutableListOf<String>()
        answerSaveChooser(target, asked)
        try {
            passwordFile.writeText("zip-secret-2")
            startApp()
            onNodeWithContentDescription(text(TrKey.NAV_BUG_REPORT)).performClick()
            // The intro text is formatted with the contact email text as its argument.
            onNodeWithText(text(TrKey.BUG_REPORT_INTRO, text(TrKey.BUG_REPORT_CONTACT_EMAIL))).assertExists()
            onNodeWithText(text(TrKey.BUG_REPORT_EXPORT_BTN)).performClick()
            confirmExport(text(TrKey.SETTINGS_LOG_EXPORT_DONE_PREFIX))
            // The suggested name begins with eclerk-bugreport-, and the dialog title is the bug
            // report title.
            assertTrue(asked[0].startsWith("eclerk-bugreport-"))
            assertEquals(text(TrKey.BUG_REPORT_LOG_SAVE_TITLE), asked[1])
            assertZipHoldsTheLog(target, "zip-secret-2")
        } finally {
            unmockkStatic("com.garvimex.FileDialogsKt")
        }
    }

    @Test
    fun deviceClockIsShownAndSyncedWithThePc() = runDesktopComposeUiTest(1400, 900) {
        // Set the logger's clock an hour back, as a drifted clock would be.
        val drifted = instantToDeviceEpochSeconds(Instant.now().minusSeconds(3600)).toInt()
        // The drifted time as a little-endian 32-bit value of device epoch seconds.
        val timeSet = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(drifted).array()
        // Sends the TIME_SET command byte followed by the four time bytes as one report, without
        // going through the UI.
        DeviceService.performReport(listOf(UsbCommands.TIME_SET.value) + timeSet.toList())
        openSettings()
        click(TrKey.SETTINGS_TIME_READ)
        // Reading the clock must show it one hour behind the PC.
        waitUntil(timeoutMillis = 10_000) { settingsClockShows(-3600) }
        click(TrKey.SETTINGS_TIME_SYNC_PC)
        // After syncing, the clock must match the PC within 3 s.
        waitUntil(timeoutMillis = 10_000) { settingsClockShows(0) }
    }

    /** A short recording, so the logger holds a session with data. */
    private fun recordSession() {
        // Turning recording on and then straight off is meant to leave a short session on the
        // logger.
        runBlocking {
            manager.applyDeviceStatusChange(DeviceStatus.ON)
            manager.applyDeviceStatusChange(DeviceStatus.OFF)
        }
        // Forces a fresh read of the sessions with their data, then waits until data is present
        // and loading has finished.
        manager.getSessions(withData = true, forceRefresh = true)
        await("a recorded session") { manager.data?.hasData == true && !manager.isLoadingState.value }
    }

    @Test
    fun eraseEmptiesTheLoggerOnlyAfterTheConfirmation() = runDesktopComposeUiTest(1400, 900) {
        recordSession()
        openSettings()
        click(TrKey.SETTINGS_DATA_ERASE)
        // The first erase click only asks for confirmation; the sessions are still there.
        assertTrue(manager.sessionInfos.value.isNotEmpty())
        onNodeWithText(text(TrKey.SETTINGS_ERASE_CONFIRM)).performClick()
        onNodeWithText(text(TrKey.SETTINGS_ERASE_STARTED)).assertExists()
        // Erasing is counted as done once the session list is empty and loading has finished,
        // within 30 s.
        waitUntil(timeoutMillis = 30_000) { manager.sessionInfos.value.isEmpty() && !manager.isLoadingState.value }
        // Left with a session again for the device tests that follow in this run.
        recordSession()
    }
}
