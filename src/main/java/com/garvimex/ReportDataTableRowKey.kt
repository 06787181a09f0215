/*
 * Builds each row's list key from its index and row through key.
 */
package com.garvimex

internal class ReportDataTableRowKey(
    private val key: (Int, ReportDataTableRow) -> Any,
    private val items: List<ReportDataTableRow>
) : (Int) -> Any {

    override fun invoke(idx: Int): Any {
        return key(idx, items[idx])
    }
}
