package com.garvimex.reports

import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo

/**
 * Проверка перед экспортом: уточняет причину, если выборка пустая или в сессиях нет загруженных измерений.
 * [selectedSessionIndexes] are indexes into [catalog], the logger's session list the picker shows;
 * [data] holds only the loaded ones.
 */
fun checkSessionsForReportExport(
    data: DeviceData?,
    selectedSessionIndexes: Set<Int>?,
    catalog: List<SessionInfo> = data?.sessions.orEmpty()
): ReportSessionsExportCheck {
    if (data == null) {
        return ReportSessionsExportCheck(
            ok = false,
            messageRu = "Нет данных. Загрузите с устройства.",
            messageEn = "No data. Load from device."
        )
    }
    val n = data.sessions.size
    if (n == 0) {
        return ReportSessionsExportCheck(
            ok = false,
            messageRu = "В отчёт не включена ни одна сессия. Загрузите данные с прибора или нажмите «Выбрать сессии».",
            messageEn = "No sessions in the report. Load data from the device or click \"Select sessions\"."
        )
    }
    // A null selection means every session. An empty set selects none and fails below.
    val included: List<SessionInfo> = if (selectedSessionIndexes == null) {
        data.sessions
    } else {
        // Indexes outside the catalog are dropped silently. A selection holding only such
        // indexes is reported as nothing selected.
        selectedSessionIndexes.mapNotNull { idx -> catalog.getOrNull(idx) }
    }
    if (included.isEmpty()) {
        return ReportSessionsExportCheck(
            ok = false,
            messageRu = "В отчёт не выбрана ни одна сессия. Нажмите «Выбрать сессии» и отметьте нужные записи.",
            messageEn = "No sessions selected for the report. Click \"Select sessions\" and choose recordings."
        )
    }
    // One included session with measurements is enough to pass. Other included sessions may still
    // be empty.
    if (!included.any { data.hasMeasurements(it) }) {
        return ReportSessionsExportCheck(
            ok = false,
            messageRu = "В выбранных сессиях нет загруженных измерений. Нажмите «Загрузить данные» или выберите другие сессии в разделе «Сессии в отчёте».",
            messageEn = "Selected sessions have no loaded measurements. Click \"Load data\" or choose other sessions in \"Sessions in report\"."
        )
    }
    return ReportSessionsExportCheck(ok = true)
}
