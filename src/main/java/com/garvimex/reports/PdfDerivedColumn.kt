package com.garvimex.reports

/** Производная колонка только для PDF. */
data class PdfDerivedColumn(
    val chartCaption: String,
    val tableHeader: String,
    val valueAt: (DataRow) -> Double
)
