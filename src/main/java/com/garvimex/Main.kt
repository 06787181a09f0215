package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.theme.LocalThemeIsDark
import com.russhwolf.settings.Settings
import java.awt.Dimension

/**
 * Starts the HID service and opens the main window; closing the window stops the service. The
 * theme comes from the saved "theme" setting, which the Settings screen's switch writes.
 */
fun main() {
    DeviceService.start()
    application {
        val themeIsDark = remember { mutableStateOf(Settings().getBoolean("theme", false)) }
        Window(
            onCloseRequest = {
                DeviceService.stop()
                exitApplication()
            },
            title = I18n.string(UiLanguagePrefs.language(), TrKey.APP_TITLE),
            state = rememberWindowState(width = 1280.dp, height = 800.dp),
        ) {
            // Below 1080 dp the sidebar collapses by itself, so the minimum stays under that.
            window.minimumSize = Dimension(900, 600)
            CompositionLocalProvider(LocalThemeIsDark provides themeIsDark) {
                App()
            }
        }
    }
}
