package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger

internal suspend fun DeviceManager.loadSessionsDataBody(
    forceRefresh: Boolean,
    device: Device,
    withData: Boolean,
    selectedSessionIndexes: Set<Int>?,
    priorDeviceDataForReuse: DeviceData?,
): DeviceData? {
    // The cached list is reused unless forceRefresh is set or the cache is empty.
    val loadedSessions = if (!forceRefresh && _sessionInfos.value.isNotEmpty()) {
        _sessionInfos.value
    } else {
        readSessionInfos(device)
    }
    _sessionInfos.value = loadedSessions

    // A null or empty selection, or withData false, keeps every loaded session.
    val sessionsSource = if (withData && !selectedSessionIndexes.isNullOrEmpty()) {
        // Indexes are positions in loadedSessions; indexes out of range match nothing.
        loadedSessions.filterIndexed { index, _ -> selectedSessionIndexes.contains(index) }
    } else {
        loadedSessions
    }
    val step1Msg = if (withData && !selectedSessionIndexes.isNullOrEmpty()) {
        "${tr("Шаг 1/3: выбрано сессий", "Step 1/3: selected sessions")} ${sessionsSource.size} ${tr("из", "of")} ${loadedSessions.size}"
    } else {
        "${tr("Шаг 1/3: найдено сессий", "Step 1/3: sessions found")} ${loadedSessions.size}"
    }
    _loadingProgress.value = LoadingProgress(true, step1Msg, 0, sessionsSource.size)
    val builder = DeviceData.Builder(device.adjust, sessionsSource)
    dataBuilder = builder
    if (withData) {
        val serial = device.serialNumber
        val toFetch = ArrayList<SessionInfo>(sessionsSource.size)
        // Sessions already parsed in the prior data are reused; the rest are read from the device.
        for (session in sessionsSource) {
            val reuseCh = reusableSessionChannelsFrom(priorDeviceDataForReuse, serial, device.adjust, session)
            if (reuseCh != null) {
                builder.reuseParsedSession(session, reuseCh)
            } else {
                toFetch.add(session)
            }
        }
        if (toFetch.isNotEmpty()) {
            // The session number is shown 1-based and bytes as whole KB, e.g. 3000 bytes shows 2
            // KB and a zero total shows 0 KB.
            getDeviceData(toFetch) { currentSession, totalSessions, downloadedBytes, totalBytes ->
                _loadingProgress.value = LoadingProgress(
                    true,
                    "${tr("Шаг 2/3: загрузка сессии", "Step 2/3: loading session")} ${currentSession + 1} ${tr("из", "of")} $totalSessions (" +
                        "${downloadedBytes / 1024} ${tr("КБ", "KB")} ${tr("из", "of")} ${totalBytes.coerceAtLeast(1) / 1024} ${tr("КБ", "KB")})…",
                    currentSession + 1,
                    totalSessions,
                )
            }
        }
    }
    _loadingProgress.value = LoadingProgress(true, tr("Шаг 3/3: обработка данных…", "Step 3/3: processing data..."), sessionsSource.size, sessionsSource.size)
    // The result is read through the field, so a builder cleared elsewhere yields null.
    val built = dataBuilder?.build()
    dataBuilder = null
    // A last-measure failure is logged and clears _lastMeasure; the built data is still returned.
    runCatching {
        val report = makeReport(UsbCommands.GET_MEASURE_LAST)
        val rep = perform(report)
        LastMeasure.makeWith(device, rep)
    }.onFailure { ex ->
        AppLogger.warn("Measure", "GET_MEASURE_LAST (after session catalog)", ex)
        _lastMeasure.value = null
    }.onSuccess { lm ->
        _lastMeasure.value = lm
    }
    return built
}
