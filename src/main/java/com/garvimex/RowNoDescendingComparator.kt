/*
 * Orders report table rows by rowNo, largest first, by swapping arguments.
 */
package com.garvimex

import kotlin.Comparator

internal class RowNoDescendingComparator : Comparator<ReportDataTableRow> {
    override fun compare(a: ReportDataTableRow, b: ReportDataTableRow): Int = compareValues(b.rowNo, a.rowNo)
}
