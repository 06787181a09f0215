/*
 * Checks how many columns the device catalogue uses at three widths. App is composed inside a Box
 * whose width comes from a mutable state, so changing that state lays out the same composition
 * again and the columns can be read after each change. The columns are counted from the x
 * positions of the eleven accuracy lines, so 1400, 1000 and 700 dp must give three, two and one.
 */
package com.garvimex

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.theme.LocalThemeIsDark
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** The Eclerk-M catalogue as App shows it, on the logger stand-in. */
@OptIn(ExperimentalTestApi::class)
class OurDevicesScreenTest {
    @BeforeTest
    fun plugLogger() = StandInLoggers.use("RHT:1403", 1403)

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    @Test
    fun catalogueShowsElevenCardsInOneToThreeColumns() = runDesktopComposeUiTest(width = 1400, height = 900) {
        // The width is held in state so that the later assignments relayout this composition
        // instead of setting the content again.
        val width = mutableStateOf(1400.dp)
        setContent {
            CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) {
                Box(Modifier.width(width.value)) { App() }
            }
        }
        // The navigation label and the spec text depend on the stored language, so both are looked
        // up rather than fixed.
        val lang = UiLanguagePrefs.language()
        onNodeWithContentDescription(I18n.string(lang, TrKey.NAV_OUR_DEVICES)).performClick()
        // Each card has one "accuracy" spec line; the columns are their distinct left edges.
        fun columns(): Int {
            waitForIdle()
            val lines = onAllNodesWithText(if (lang == AppLanguage.EN) "Accuracy" else "Точность").fetchSemanticsNodes()
            // Fails first if a width change drops or repeats cards, so the column count is never
            // read from the wrong cards.
            assertEquals(11, lines.size)
            return lines.map { it.positionInRoot.x }.distinct().size
        }
        assertEquals(3, columns())
        width.value = 1000.dp
        assertEquals(2, columns())
        width.value = 700.dp
        assertEquals(1, columns())
    }
}
