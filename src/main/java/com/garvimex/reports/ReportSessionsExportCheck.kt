package com.garvimex.reports

/** Результат проверки сессий перед генерацией отчёта. */
data class ReportSessionsExportCheck(
    val ok: Boolean,
    val messageRu: String = "",
    val messageEn: String = ""
)
