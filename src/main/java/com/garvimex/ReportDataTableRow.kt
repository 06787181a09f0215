package com.garvimex

import com.garvimex.reports.DataRow

/** Строка таблицы данных отчёта вместе с её номером [rowNo]. */
internal data class ReportDataTableRow(val rowNo: Int, val row: DataRow)
