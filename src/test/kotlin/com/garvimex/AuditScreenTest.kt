package com.garvimex

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runDesktopComposeUiTest
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.hid.DeviceService
import com.garvimex.theme.LocalThemeIsDark
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The event journal as App shows it, on the logger stand-in. */
@OptIn(ExperimentalTestApi::class)
class AuditScreenTest {
    private val lang get() = UiLanguagePrefs.language()
    private fun text(key: TrKey) = I18n.string(lang, key)

    @BeforeTest
    fun plugLogger() = StandInLoggers.use("RHT:1401", 1401)

    @AfterTest
    fun unplug() = StandInLoggers.restore()

    @Test
    fun journalShowsNewestFirstAndClearsAfterAsking() = runDesktopComposeUiTest(width = 1400, height = 900) {
        // Clears the journal so that only the entries made by this test are counted below.
        AuditLogger.clear()
        // Reading the sessions again, as the Data screen's "refresh list" does, journals SESSION_LOAD.
        DeviceService.manager.getSessions(true, forceRefresh = true)
        // Journaling may lag behind the call, so the test waits until a SESSION_LOAD entry
        // appears.
        StandInLoggers.await("sessions journaled") { AuditLogger.entries.value.any { it.action == AuditAction.SESSION_LOAD } }
        // Logged after the loads, so this is the newest entry.
        AuditLogger.log(AuditAction.CONFIG_WRITE, "RHT 1401")
        setContent { CompositionLocalProvider(LocalThemeIsDark provides mutableStateOf(false)) { App() } }
        onNodeWithContentDescription(text(TrKey.NAV_AUDIT)).performClick()

        // With the newest entry first, the CONFIG_WRITE row has a smaller y than every
        // SESSION_LOAD row.
        val written = onNodeWithText(AuditAction.CONFIG_WRITE.title(lang)).fetchSemanticsNode().positionInRoot.y
        val loads = onAllNodesWithText(AuditAction.SESSION_LOAD.title(lang)).fetchSemanticsNodes()
        assertTrue(loads.isNotEmpty() && loads.all { it.positionInRoot.y > written })

        onNodeWithText(text(TrKey.AUDIT_CLEAR_LOG)).performClick()
        onNodeWithText(text(TrKey.AUDIT_CLEAR_TEXT)).assertExists()
        // Until the clear is confirmed nothing is removed: the visible SESSION_LOAD rows plus the
        // one CONFIG_WRITE entry must still be there.
        assertEquals(loads.size + 1, AuditLogger.entries.value.size)
        onNodeWithText(text(TrKey.AUDIT_CLEAR_CONFIRM)).performClick()
        onNodeWithText(AuditAction.CONFIG_WRITE.title(lang)).assertDoesNotExist()
        assertTrue(AuditLogger.entries.value.isEmpty())
    }
}
