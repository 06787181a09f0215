/*
 * Gives every table row a null content type; idx must index items.
 */
package com.garvimex

internal class ReportDataTableRowContentType(
    private val items: List<ReportDataTableRow>
) : (Int) -> Any? {

    override fun invoke(idx: Int): Any? {
        items[idx]
        return null
    }
}
