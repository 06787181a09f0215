/*
 * Orders report table rows by rowNo, smallest first, using compareValues.
 */
package com.garvimex

import kotlin.Comparator

internal class RowNoAscendingComparator : Comparator<ReportDataTableRow> {
    override fun compare(a: ReportDataTableRow, b: ReportDataTableRow): Int = compareValues(a.rowNo, b.rowNo)
}
