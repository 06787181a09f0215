/*
 * Checks App's shell with no logger attached: the welcome screen, the sidebar collapse toggle, the
 * automatic collapse in a narrow window, and the sidebar's loading-stage label.
 * DeviceService.manager is shared across the whole run, so before each test the service is stopped
 * and any offline file data is cleared. App is always composed in the light theme, and texts are
 * looked up in the current UI language.
 */
package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.hid.LoadingProgress
import com.garvimex.theme.LocalThemeIsDark
import kotlin.test.BeforeTest
import kotlin.test.Test

/** The window's content as main() shows it, without a logger attached. */
@OptIn(ExperimentalTestApi::class)
class AppShellTest {
    private fun text(key: TrKey) = I18n.string(UiLanguagePrefs.language(), key)

    /** Other tests in this run may have left loggers plugged in or an .ecl file loaded. */
    @BeforeTest
    fun noLogger() {
        DeviceService.stop()
        DeviceService.manager.clearOfflineDevice()
    }

    @Test
    fun welcomeScreenShowsWithoutLogger() = runComposeUiTest {
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        onNodeWithText(text(TrKey.WELCOME_TITLE)).assertExists()
        onNodeWithText(text(TrKey.WELCOME_LOAD_ECL)).assertExists()
        onNodeWithText(text(TrKey.TOPBAR_NOT_CONNECTED_SHORT)).assertExists()
    }

    @Test
    fun sidebarCollapsesAndExpandsOnToggle() = runDesktopComposeUiTest(width = 1400, height = 900) {
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        onNodeWithText(text(TrKey.SIDEBAR_SESSIONS_COUNT)).assertExists()
        onNodeWithContentDescription(text(TrKey.SIDEBAR_COLLAPSE)).performClick()
        onNodeWithText(text(TrKey.SIDEBAR_SESSIONS_COUNT)).assertDoesNotExist()
        onNodeWithContentDescription(text(TrKey.SIDEBAR_EXPAND)).performClick()
        onNodeWithText(text(TrKey.SIDEBAR_SESSIONS_COUNT)).assertExists()
    }

    @Test
    fun narrowWindowCollapsesSidebarByItself() = runDesktopComposeUiTest(width = 1000, height = 700) {
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        onNodeWithContentDescription(text(TrKey.SIDEBAR_EXPAND)).assertExists()
        onNodeWithText(text(TrKey.SIDEBAR_SESSIONS_COUNT)).assertDoesNotExist()
    }

    @Test
    fun sidebarNamesTheLoadingStageOfEnglishMessagesToo() = runDesktopComposeUiTest(width = 1400, height = 900) {
        // Sets the internal loading-progress state directly to fake a load in progress. The
        // English message "Step 2/3: loading session 1 of 3" is expected to map to the read-stage
        // label.
        val manager = DeviceService.manager
        manager._loadingProgress.value = LoadingProgress(true, "Step 2/3: loading session 1 of 3")
        try {
            setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
            onNodeWithText(text(TrKey.SIDEBAR_STAGE_READ)).assertExists()
        } finally {
            // Resets the state to a default LoadingProgress in finally, so later tests in the run
            // do not see a load that never ends.
            manager._loadingProgress.value = LoadingProgress()
        }
    }
}
