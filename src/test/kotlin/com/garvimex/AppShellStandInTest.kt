package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringStartResult
import com.garvimex.theme.LocalThemeIsDark
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** App as main() shows it, on stand-in loggers plugged in for each test (see [StandInLoggers]). */
@OptIn(ExperimentalTestApi::class)
class AppShellStandInTest {
    /**
     * A getter rather than a stored field, so each use reads DeviceService.manager at that moment
     * instead of once when the class is constructed.
     */
    private val manager get() = DeviceService.manager
    private val lang get() = UiLanguagePrefs.language()
    private fun text(key: TrKey) = I18n.string(lang, key)
    /**
     * Returns the English literal only when the UI language is EN, and the Russian one otherwise.
     * It is used for dialog buttons that the tests match by literal text rather than by TrKey.
     */
    private fun loc(ru: String, en: String) = if (lang == AppLanguage.EN) en else ru

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    private fun ComposeUiTest.showApp() =
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }

    /**
     * Polls for up to 30 s until at least one node shows exactly this text. fetchSemanticsNodes
     * returns an empty list on no match instead of failing the way assertExists does.
     */
    private fun ComposeUiTest.awaitText(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun topBarShowsConnectedLoggerClockAndLiveValues() = runDesktopComposeUiTest(width = 1400, height = 900) {
        // The logger that spec plugs in is expected to appear in the top bar as "RHT 1301", which
        // the next line waits for.
        StandInLoggers.use("RHT:1301", 1301)
        showApp()
        awaitText("RHT 1301")
        // onFirst is used because the type title can appear in more than one node.
        onAllNodesWithText(manager.device!!.typeTitle).onFirst().assertExists()
        onNodeWithText(text(TrKey.TOPBAR_STATUS_ONLINE)).assertExists()
        // The logger clock keeps running, so the expected string is rebuilt from
        // manager.deviceTime on every poll. A null time keeps the wait going.
        waitUntil(timeoutMillis = 30_000) {
            val clock = manager.deviceTime.value?.let { dateTimeString(it) }
            clock != null && onAllNodesWithText(clock).fetchSemanticsNodes().isNotEmpty()
        }
        awaitText("${manager.sessionsCount.value}")
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("°C", substring = true).fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText(text(TrKey.WELCOME_TITLE)).assertDoesNotExist()
    }

    /**
     * Picks the first USB path that is not the active one, and throws NoSuchElementException if
     * there is none. It then opens the USB menu by its "USB: 1 / 2" label and clicks the entry
     * that usbPathDisplayLabel gives for that path.
     */
    private fun ComposeUiTest.pickOtherUsbPath(): String {
        val other = manager.usbHidPaths.value.first { it != manager.activeUsbHidPath.value }
        onNodeWithText("USB: 1 / 2", substring = true).performClick()
        onNodeWithText(manager.usbPathDisplayLabel(other)).performClick()
        return other
    }

    @Test
    fun usbMenuSwitchesBetweenLoggers() = runComposeUiTest {
        // Two comma-separated loggers in one spec; the RHT one is expected on screen first.
        StandInLoggers.use("RHT:1302,T:1303", 1302)
        showApp()
        awaitText("RHT 1302")
        pickOtherUsbPath()
        awaitText("T 1303")
    }

    @Test
    fun usbSwitchWhileMonitoringAsksFirst() = runComposeUiTest {
        StandInLoggers.use("RHT:1304,T:1305", 1304)
        // Monitoring is started before App is shown, so the USB switch below goes through the
        // confirmation dialog instead of switching at once.
        assertEquals(OnlineMonitoringStartResult.Success, runBlocking { manager.startOnlineMonitoring() })
        showApp()
        awaitText("RHT 1304")
        pickOtherUsbPath()
        // The dialog is open and the old logger is still shown until the switch is confirmed.
        onNodeWithText(text(TrKey.TOPBAR_USB_SWITCH_ONLINE_TITLE)).assertExists()
        onAllNodesWithText("RHT 1304").onFirst().assertExists()
        onNodeWithText(text(TrKey.TOPBAR_USB_SWITCH_CONFIRM)).performClick()
        awaitText("T 1305")
    }

    @Test
    fun loggerNotOffAsksAndKeepLeavesItRecording() = runComposeUiTest {
        // With this spec the logger comes up not switched off, and App is expected to ask what to
        // do with it.
        StandInLoggers.use("RHT:1306:on:nohazard", 1306)
        showApp()
        awaitText(loc("Оставить как есть", "Keep as is"))
        onNodeWithText(loc("Оставить как есть", "Keep as is")).performClick()
        // Waits until the decision is cleared and sessions have been read; only then is the status
        // checked to still be ON.
        waitUntil(timeoutMillis = 30_000) { manager.pendingLegacyNonOffDecision.value == null && manager.sessionsCount.value > 0 }
        assertEquals(DeviceStatus.ON, manager.device!!.status)
    }

    @Test
    fun loggerNotOffSaveAndSwitchOffStopsIt() = runComposeUiTest {
        StandInLoggers.use("RHT:1307:on:nohazard", 1307)
        showApp()
        awaitText(loc("Сохранить и выключить", "Save and switch off"))
        onNodeWithText(loc("Сохранить и выключить", "Save and switch off")).performClick()
        // Waits for both the OFF status and the end of loading, so the dialog check below does not
        // run while the save is still in progress.
        waitUntil(timeoutMillis = 30_000) { manager.device?.status == DeviceStatus.OFF && !manager.isLoadingState.value }
        onNodeWithText(loc("Сохранить и выключить", "Save and switch off")).assertDoesNotExist()
    }

    @Test
    fun savedEclFileLoadsAsOfflineData() = runComposeUiTest {
        StandInLoggers.use("RHT:1309", 1309)
        val file = File.createTempFile("shell", ".ecl").apply { deleteOnExit() }
        // The latch is released only on a successful save. A failed save leaves it closed, so
        // await returns false after 60 s and assertTrue fails.
        val saved = CountDownLatch(1)
        manager.saveEclConfigWhenReady(file) { ok, _ -> if (ok) saved.countDown() }
        assertTrue(saved.await(60, TimeUnit.SECONDS))
        // Stops the service and waits until no device is left, so App starts on the welcome screen
        // rather than on the live logger.
        DeviceService.stop()
        StandInLoggers.await("logger gone") { manager.device == null }
        showApp()
        awaitText(text(TrKey.WELCOME_TITLE))
        // What the "Load .ecl" button does with the file the chooser returns.
        manager.loadEclConfig(file)
        awaitText(text(TrKey.TOPBAR_STATUS_FROM_FILE))
        // In the top bar the file's name follows the offline prefix.
        onNodeWithText(text(TrKey.TOPBAR_OFFLINE_FILE_PREFIX) + file.name).assertExists()
        onAllNodesWithText("RHT 1309").onFirst().assertExists()
        // No online navigation entry is offered for data read from a file.
        onNodeWithText(text(TrKey.NAV_ONLINE)).assertDoesNotExist()
        onNodeWithText(text(TrKey.WELCOME_TITLE)).assertDoesNotExist()
    }
}
