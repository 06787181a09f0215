package com.garvimex

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toPixelMap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runDesktopComposeUiTest
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.hid.DeviceService
import com.russhwolf.settings.Settings
import java.io.File
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The chart screen as App shows it, on the logger stand-in (an RHT logger with three sessions). */
@OptIn(ExperimentalTestApi::class)
class ChartsScreenTest {
    /**
     * Read once when the class is constructed, unlike the getters in the other test classes.
     */
    private val manager = DeviceService.manager
    private fun ru(key: TrKey) = I18n.string(AppLanguage.RU, key)

    @BeforeTest
    fun plugLogger() {
        // Removes every key starting with "chart_", so chart settings saved by earlier tests or
        // runs do not change the defaults these tests expect.
        Settings().let { s -> s.keys.filter { it.startsWith("chart_") }.forEach(s::remove) }
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        StandInLoggers.use("RHT:1501", 1501)
    }

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    /** Shows the screen over the sessions the logger's connection loaded and waits for the chart. */
    private fun ComposeUiTest.loadedScreen(retained: ChartNavigationRetained = ChartNavigationRetained(), pick: suspend (String, String, String) -> File? = { _, _, _ -> null }): ChartState {
        setContent { ChartsScreen(retained, pick) }
        waitUntil(timeoutMillis = 30_000) { retained.chartState != null }
        return retained.chartState!!
    }

    /**
     * Counts pixels whose red, green and blue each lie within 0.1 of c, ignoring alpha. where
     * receives x, y and the image height, so callers can limit the count to the margins.
     */
    private fun ComposeUiTest.pixelsOf(tag: String, c: Color, where: (x: Int, y: Int, h: Int) -> Boolean = { _, _, _ -> true }): Int {
        val map = onNodeWithTag(tag).captureToImage().toPixelMap()
        var n = 0
        for (x in 0 until map.width) for (y in 0 until map.height) {
            if (!where(x, y, map.height)) continue
            val p = map[x, y]
            if (abs(p.red - c.red) < 0.1f && abs(p.green - c.green) < 0.1f && abs(p.blue - c.blue) < 0.1f) n++
        }
        return n
    }

    @Test
    fun refreshedSessionsDrawAsLinesWithGaps() = runDesktopComposeUiTest(1400, 900) {
        val retained = ChartNavigationRetained()
        // The old data object is kept so the refresh can be detected by identity.
        val before = loadedScreen(retained).data
        onNodeWithText("Обновить").performClick()
        // Waits until the manager holds a new data object and the chart state shows that same
        // object, not merely equal data.
        waitUntil(timeoutMillis = 30_000) { manager.dataFlow.value !== before && retained.chartState?.data === manager.dataFlow.value }
        val st = retained.chartState!!
        assertTrue(st.sessionStarts.isNotEmpty())
        // More than 50 pixels in each channel's colour is taken as proof that the line was drawn.
        assertTrue(pixelsOf("chart", st.channelSettings[0].color) > 50)
        assertTrue(pixelsOf("chart", st.channelSettings[1].color) > 50)
    }

    @Test
    fun wheelZoomDragPanAndAutoChangeTheView() = runDesktopComposeUiTest(1400, 900) {
        val st = loadedScreen()
        val full = st.viewEndIdx() - st.viewStartIdx()
        // Scrolling up at the centre zooms in on both axes: the X range in indices shrinks and
        // yZoom grows above 1.
        onNodeWithTag("chart").performMouseInput { moveTo(center); scroll(-3f) }
        val zoomed = st.viewEndIdx() - st.viewStartIdx()
        assertTrue(zoomed < full)
        assertTrue(st.yZoom > 1f)
        // Zoomed in Y, T leaves its value range but not the plot area (left of it, above or below).
        val (padL, padT, padB) = with(density) { listOf(64.dp.toPx(), 12.dp.toPx(), 28.dp.toPx()) }
        assertEquals(0, pixelsOf("chart", st.channelSettings[0].color) { x, y, h -> x < padL || y < padT || y >= h - padB })
        val start = st.viewStartIdx()
        // A 300 px drag to the left moves the view to later indices.
        onNodeWithTag("chart").performMouseInput { moveTo(center); press(); moveBy(Offset(-300f, 0f)); release() }
        assertTrue(st.viewStartIdx() > start)
        // Auto restores the full X range and sets yZoom back to 1.
        onNodeWithText(ru(TrKey.ONLINE_AUTO)).performClick()
        assertEquals(full, st.viewEndIdx() - st.viewStartIdx())
        assertEquals(1f, st.yZoom)
    }

    @Test
    fun splitShowsOneChartPerChannel() = runDesktopComposeUiTest(1400, 900) {
        val retained = ChartNavigationRetained()
        loadedScreen(retained)
        // In split mode the single "chart" tag is replaced by one tag per channel, chart0 and
        // chart1.
        onNodeWithText(ru(TrKey.ONLINE_CHART_SPLIT)).performClick()
        onNodeWithTag("chart").assertDoesNotExist()
        onNodeWithTag("chart0").assertExists()
        onNodeWithTag("chart1").assertExists()
        // Without the synced wheel each chart zooms on its own.
        onNodeWithText(ru(TrKey.ONLINE_SYNC_WHEEL)).performClick()
        onNodeWithTag("chart0").performMouseInput { moveTo(center); scroll(-3f) }
        val own = retained.independentSplitChartStates.getValue(0)
        assertTrue(own.viewEndIdx() - own.viewStartIdx() < retained.independentSplitChartStates.getValue(1).let { it.viewEndIdx() - it.viewStartIdx() })
    }

    @Test
    fun hidingRecolouringAndThresholdsShowInTheChartAndReachTheOnlineChart() = runDesktopComposeUiTest(1400, 900) {
        loadedScreen()
        // The second switch hides RH, drawn in the second preset colour.
        onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Switch))[1].performClick()
        assertEquals(0, pixelsOf("chart", CHART_PRESET_COLORS[1]))
        // The colour dot at the start of the channel header steps T to the next preset colour.
        onNodeWithText("T (°C)").performMouseInput { click(Offset(17.dp.toPx(), centerY)) }
        assertEquals(0, pixelsOf("chart", CHART_PRESET_COLORS[0]))
        assertTrue(pixelsOf("chart", CHART_PRESET_COLORS[1]) > 50)
        // The logger's hazard levels (T 10..30 °C) come in as T's thresholds; a new upper one goes back.
        onNodeWithText("T (°C)").performClick()
        onNode(isToggleable() and hasAnySibling(hasText("Пороги нарушений"))).assertIsOn()
        onNode(hasSetTextAction() and hasText("30.0")).performTextReplacement("21.5")
        waitUntil(timeoutMillis = 5_000) { manager.chartViolationThresholds.value.firstOrNull()?.max == 21.5 }
    }

    @Test
    fun statisticsShowMinAvgMaxOfTheView() = runDesktopComposeUiTest(1400, 900) {
        val st = loadedScreen()
        onNodeWithTag("chart").performMouseInput { moveTo(center); scroll(-3f) }
        onNodeWithText("T (°C)").performClick()
        // The slice includes the end index and drops non-finite values. formatChartChannelValue
        // gives the exact text the statistics show.
        val view = st.channels[0].slice(st.viewStartIdx()..st.viewEndIdx()).filter { it.isFinite() }
        onNodeWithText(st.formatChartChannelValue(0, view.min())).assertExists()
        onNodeWithText(st.formatChartChannelValue(0, view.average())).assertExists()
        onNodeWithText(st.formatChartChannelValue(0, view.max())).assertExists()
    }

    @Test
    fun settingsPersistAcrossARestart() {
        runDesktopComposeUiTest(1400, 900) {
            loadedScreen()
            onNode(isToggleable() and hasAnySibling(hasText("Курсор"))).performClick()
            waitForIdle()
        }
        runDesktopComposeUiTest(1400, 900) {
            setContent { ChartsScreen(ChartNavigationRetained()) }
            onNode(isToggleable() and hasAnySibling(hasText("Курсор"))).assertIsOff()
        }
    }

    @Test
    fun savePngWritesAnImageOfTheChart() = runDesktopComposeUiTest(1400, 900) {
        // The temp file is deleted at once, so it only exists again if the chart is actually
        // saved.
        val out = File.createTempFile("chart", ".png").apply { delete(); deleteOnExit() }
        loadedScreen(pick = { _, ext, _ -> assertEquals("png", ext); out })
        onNodeWithText("Сохранить PNG").performClick()
        // The "PNG: <name>" status text marks the end of the save.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("PNG: ${out.name}").fetchSemanticsNodes().isNotEmpty() }
        val img = ImageIO.read(out)
        assertTrue(img.width > 500 && img.height > 300)
    }
}
