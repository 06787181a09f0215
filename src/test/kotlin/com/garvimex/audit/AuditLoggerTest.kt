/*
 * Checks that an audit entry reaches both the in-memory list and the tab-separated journal file,
 * and that clear removes both.
 */
package com.garvimex.audit

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class AuditLoggerTest {
    init {
        // Sends the journal to a throwaway folder unless the run already set a data directory.
        if (System.getProperty("eclerk.dataDir") == null) {
            System.setProperty("eclerk.dataDir", createTempDirectory("eclerk-test").toString())
        }
    }

    @Test
    fun logIsJournaledAndClearEmptiesIt() {
        AuditLogger.log(AuditAction.TEMPLATE_SAVE, "Template: a\tb")
        val last = AuditLogger.entries.value.last()
        assertEquals(AuditAction.TEMPLATE_SAVE, last.action)
        // The tab in the details becomes a space, because the journal separates its fields with
        // tabs.
        assertEquals("Template: a b", last.details)
        assertTrue("TEMPLATE_SAVE\tTemplate: a b" in AuditLogger.journalFile().readText())

        AuditLogger.clear()
        assertTrue(AuditLogger.entries.value.isEmpty())
        assertFalse(AuditLogger.journalFile().exists())
    }
}
