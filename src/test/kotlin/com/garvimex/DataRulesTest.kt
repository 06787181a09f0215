/*
 * Checks the rules under the data table without a logger. Two sessions are built in memory, with
 * the later one loaded first so that row order and time order differ. The tests check row numbers,
 * session numbers, times and values from dataTableRows, and both directions of time and number
 * sorting from sortDataTableRows. They also check which derived columns dataTableColumns adds and
 * what text those columns give.
 */
package com.garvimex

import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.calcAbsoluteHumidityGm3
import com.garvimex.reports.calcDewPointC
import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** The rules the data table rests on: rows per session, sorting and the derived columns. */
class DataRulesTest {
    private val type = DeviceType.ECLERK_M_RHT

    /**
     * Row i of a session is expected at start + i·period, so the session ends at start +
     * period·(n−1).
     */
    private fun session(startSec: Long, n: Int, periodSec: Long) =
        SessionInfo(Instant.ofEpochSecond(startSec), Instant.ofEpochSecond(startSec + periodSec * (n - 1)), n.toLong(), 4L * n, emptyList())

    // The first loaded session is the later one, so time order differs from row order.
    private val s1 = session(2_000_000, 3, 10)
    private val s2 = session(1_000_000, 2, 60)
    /**
     * s1 is passed first even though it starts later, which sets the load order the rows follow.
     */
    private val data = DeviceData.Builder(DeviceAdjust.createDeviceAdjust(type, DeviceFlags(0, 0), ByteArray(0)), listOf(s1, s2)).apply {
        reuseParsedSession(s1, listOf(doubleArrayOf(20.0, 21.0, 22.0), doubleArrayOf(50.0, 51.0, 52.0)))
        reuseParsedSession(s2, listOf(doubleArrayOf(30.0, 31.0), doubleArrayOf(60.0, 61.0)))
    }.build()

    private fun List<DataTableRow>.nos() = map { it.item.rowNo }

    @Test
    fun rowsRunFromEachSessionStartByItsPeriodWithAValuePerChannel() {
        // Rows are numbered 1..5 across sessions in load order. The times are 2_000_000, +10, +20
        // for s1, then 1_000_000, +60 for s2. Each row carries one value per channel, T then RH.
        val rows = dataTableRows(data, listOf(0, 1))
        assertEquals(listOf(1, 2, 3, 4, 5), rows.nos())
        assertEquals(listOf(1, 1, 1, 2, 2), rows.map { it.sessionNo })
        assertEquals(listOf(2_000_000L, 2_000_010, 2_000_020, 1_000_000, 1_000_060), rows.map { it.item.row.time.epochSecond })
        assertContentEquals(doubleArrayOf(21.0, 51.0), rows[1].item.row.vals)
        assertContentEquals(doubleArrayOf(31.0, 61.0), rows[4].item.row.vals)
        // Only the chosen session, numbered from 1.
        val only = dataTableRows(data, listOf(1))
        assertEquals(listOf(1, 2), only.nos())
        assertEquals(listOf(2, 2), only.map { it.sessionNo })
    }

    @Test
    fun sortByTimeRunsBothWaysAcrossSessionsAndByNumberBack() {
        val rows = dataTableRows(data, listOf(0, 1))
        // Ascending time puts s2's rows 4 and 5 first because they are earlier, then rows 1 to 3.
        // Descending time gives 3, 2, 1, 5, 4. Descending number gives 5 down to 1, and a null
        // sort returns the rows unchanged.
        assertEquals(listOf(4, 5, 1, 2, 3), sortDataTableRows(rows, DataTableSortState("time", true)).nos())
        assertEquals(listOf(3, 2, 1, 5, 4), sortDataTableRows(rows, DataTableSortState("time", false)).nos())
        assertEquals(listOf(5, 4, 3, 2, 1), sortDataTableRows(rows, DataTableSortState("no", false)).nos())
        assertEquals(rows, sortDataTableRows(rows, null))
    }

    @Test
    fun dewPointAndAbsoluteHumidityColumnsOnlyForATemperatureAndHumidityLogger() {
        // With both options on, the dew point and absolute humidity columns follow the first two
        // columns, with English titles.
        val cols = dataTableColumns(type, showDew = true, showAh = true, lang = AppLanguage.EN)
        assertEquals(listOf("Dew point (Td, °C)", "Absolute humidity (AH, g/m³)"), cols.drop(2).map { it.title })
        val vals = doubleArrayOf(20.0, 50.0)
        // Each column's text is parsed back to a number and compared with the direct calculation
        // within 0.5, allowing for rounding in the display.
        assertEquals(calcDewPointC(20.0, 50.0), cols[2].text(vals).toDouble(), 0.5)
        assertEquals(calcAbsoluteHumidityGm3(20.0, 50.0), cols[3].text(vals).toDouble(), 0.5)
        // A missing humidity gives no derived value.
        assertEquals("—", cols[2].text(doubleArrayOf(20.0, Double.NaN)))
        // With dew point off, absolute humidity is the last column.
        assertEquals("Absolute humidity (AH, g/m³)", dataTableColumns(type, false, true, AppLanguage.EN).last().title)
        // A T-only logger gets a single column even with both options on.
        assertEquals(1, dataTableColumns(DeviceType.ECLERK_M_T, true, true, AppLanguage.EN).size)
    }
}
