package com.garvimex.hid

import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DeviceManager : DeviceServiceDelegate {
    companion object {
        private const val ONLINE_HISTORY_MAX_POINTS = 1500
        private const val MEASURE_START_DELAY_MS = 500L
    }
    private val scope: CoroutineScope = DeviceService.sharedScope

    private suspend fun stopOnlineMonitoringSuspend(switchToOff: Boolean = true, awaitDeviceOff: Boolean = false) {
        lastOnlineStopRequestedOff = switchToOff
        _onlineMonitoringEnabled.value = false
        _onlineMonitoringOwnerHidPath.value = null
        onlinePollingJob?.cancel()
        onlinePollingJob = null

        if (!switchToOff) {
            // Временная остановка: устройство не переключаем в OFF.
            onlineUiPausedWithDeviceOn = true
            _onlineUiPaused.value = true
            recomputeOnlineMonitoringPhase()
            return
        }

        onlineUiPausedWithDeviceOn = false
        _onlineUiPaused.value = false
        onlineLastStopSavedToDevice = true
        recomputeOnlineMonitoringPhase()
        _sessionInfos.value = emptyList()
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        // A failed OFF switch is only logged; the session reload below still runs.
        if (!ensureOnlineStatusOff()) {
            AppLogger.warn("Online", "stopOnlineMonitoring: failed to switch device OFF")
        }
        // Пауза перед перечитыванием данных сессий.
        delay(650L)
        runCatching { loadSessionsDataImpl(withData = false, selectedSessionIndexes = null, forceRefresh = true) }
            .onFailure { AppLogger.error("SessionLoad", "stopOnlineMonitoring loadSessionsDataImpl", it) }
    }

    private fun launchOnlinePollingLoop() {
        onlinePollingJob?.cancel()
        onlinePollingJob = scope.launch(Dispatchers.Default) {
            while (isActive && _onlineMonitoringEnabled.value) {
                val ownerHidPath = _onlineMonitoringOwnerHidPath.value
                val activeHidPath = DeviceService.activeHidPath
                // While another device is active, this loop idles in 300 ms steps instead of
                // exiting, so it resumes if the owner becomes active again. A null owner skips
                // this check.
                if (ownerHidPath != null && activeHidPath != ownerHidPath) {
                    // Активное устройство переключилось на другое: старый polling-цикл сразу затихает.
                    delay(300)
                    continue
                }
                // With no device, the loop ends for good rather than waiting.
                val dev = device ?: return@launch
                runCatching {
                    val resp = perform(makeReport(UsbCommands.GET_MEASURE_LAST))
                    val lm = LastMeasure.makeWith(dev, resp)
                    _lastMeasure.value = lm
                    appendOnlineHistoryPoint(lm.values, lm.lastNum)
                }.onFailure { AppLogger.warn("Online", "online polling error", it) }
                // The interval is read on every pass, so a change takes effect after the current
                // wait, e.g. 2 s gives 2000 ms.
                val intervalMs = _onlinePollIntervalSec.value.toLong() * 1000L
                delay(intervalMs)
            }
        }
    }

    private fun appendOnlineHistoryPoint(values: DoubleArray, lastNum: Long) {
        // A non-positive measurement number is never recorded in the history.
        if (lastNum <= 0L) return
        val prev = _onlineHistory.value
        // Repeated polls that return the same measurement number add no point, so polling faster
        // than the device measures does not create duplicates.
        if (prev.isNotEmpty() && prev.last().lastNum == lastNum) return
        // The history is capped at ONLINE_HISTORY_MAX_POINTS: at 1500 points the oldest is dropped
        // before appending, so the size stays at 1500.
        val base = if (prev.size >= ONLINE_HISTORY_MAX_POINTS) prev.drop(1) else prev
        _onlineHistory.value = base + OnlineHistoryPoint(
            index = base.size,
            values = values.copyOf(),
            lastNum = lastNum,
        )
    }

    suspend fun oneMeasureAndReadLastMeasure(): LastMeasure? {
        val dev = device ?: return null
        // Any failure in the command sequence is logged and returned as null.
        return runCatching {
            perform(makeReport(UsbCommands.LET_MEASURE_ONCE))
            // Пауза перед чтением последнего измерения.
            delay(MEASURE_START_DELAY_MS)
            val resp = perform(makeReport(UsbCommands.GET_MEASURE_LAST))
            LastMeasure.makeWith(dev, resp)
        }.onFailure {
            AppLogger.warn("Measure", "oneMeasureAndReadLastMeasure error", it)
        }.getOrNull()
    }

    suspend fun oneMeasureAndReadLastRawU16Channels(): Pair<Long, IntArray>? {
        val dev = device ?: return null
        return runCatching {
            perform(makeReport(UsbCommands.LET_MEASURE_ONCE))
            // Аналогичная пауза для сырого чтения каналов.
            delay(MEASURE_START_DELAY_MS)
            val resp = perform(makeReport(UsbCommands.GET_MEASURE_LAST))
            LastMeasure.readRawU16Channels(dev, resp)
        }.onFailure {
            AppLogger.warn("Measure", "oneMeasureAndReadLastRawU16Channels error", it)
        }.getOrNull()
    }

}
