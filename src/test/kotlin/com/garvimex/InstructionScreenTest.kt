/*
 * Opens App in the light theme in a 1400 × 900 window, reaches the instruction page through its
 * navigation item and scrolls to the page's last section. Labels follow the current UI language:
 * loc returns the English text for AppLanguage.EN and the Russian text otherwise. The navigation
 * item is found by its localized content description.
 */
package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.theme.LocalThemeIsDark
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test

/** The instruction page as App shows it, on the logger stand-in. */
@OptIn(ExperimentalTestApi::class)
class InstructionScreenTest {
    /**
     * Read on each use, so the preference in force at that moment is used.
     */
    private val lang get() = UiLanguagePrefs.language()
    private fun loc(ru: String, en: String) = if (lang == AppLanguage.EN) en else ru

    @BeforeTest
    fun plugLogger() = StandInLoggers.use("RHT:1402", 1402)

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    @Test
    fun instructionPageOpensAndScrollsToItsLastSection() = runDesktopComposeUiTest(width = 1400, height = 900) {
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        onNodeWithContentDescription(I18n.string(lang, TrKey.NAV_INSTRUCTION)).performClick()
        onNodeWithText(loc("Подключение регистратора", "Connecting a logger")).assertExists()
        // performScrollTo brings the last section into view before it is checked as displayed.
        onNodeWithText(loc("Файл .ecl без регистратора", "An .ecl file without a logger")).performScrollTo().assertIsDisplayed()
    }
}
