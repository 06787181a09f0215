/*
 * Orders report table rows by their row's time, latest first, by swapping arguments.
 */
package com.garvimex

import kotlin.Comparator

internal class TimeDescendingComparator : Comparator<ReportDataTableRow> {
    override fun compare(a: ReportDataTableRow, b: ReportDataTableRow): Int = compareValues(b.row.time, a.row.time)
}
