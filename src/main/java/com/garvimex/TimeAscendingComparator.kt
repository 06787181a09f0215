/*
 * Orders report table rows by their row's time, earliest first.
 */
package com.garvimex

import kotlin.Comparator

internal class TimeAscendingComparator : Comparator<ReportDataTableRow> {
    override fun compare(a: ReportDataTableRow, b: ReportDataTableRow): Int = compareValues(a.row.time, b.row.time)
}
