package com.garvimex

/** Сортировка таблицы отчёта; [key] — колонка, [ascending] направление. */
internal data class ReportDataTableSortState(val key: String, val ascending: Boolean)
