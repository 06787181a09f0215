package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceManager : DeviceServiceDelegate {

    companion object

    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())

    // Кэш для данных по комбинации сессий
    private val dataCacheBySelection = mutableMapOf<String, DeviceData?>()

    /** Серийник устройства, для которого загружен [dataCacheBySelection]. */
    private var hostSessionDataDeviceSerial: Int? = null

    /**
     * True, если после остановки онлайна буфер истории отражён как сохранённая на устройстве сессия;
     * сбрасывается при очистке буфера.
     */
    private var onlineLastStopSavedToDevice = false

    /** UI онлайна на паузе, пока устройство оставалось в [DeviceStatus.ON]. */
    private var onlineUiPausedWithDeviceOn = false

    private val _onlineUiPaused = MutableStateFlow(false)

    private val _onlineMonitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)

    private val _onlineMonitoringEnabled = MutableStateFlow(false)

    private val _onlineMonitoringOwnerHidPath = MutableStateFlow<String?>(null)


    private val _onlinePollIntervalSec = MutableStateFlow(1)

    private val _onlineHistory = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())


    /**
     * После записи сессии с устройства: сброс паузы, очистка кэша и повторная загрузка списка сессий
     * после короткой паузы.
     */
    private suspend fun syncOnlineAfterDeviceRecordingStopped() {
        if (isOnlineMonitoringActiveForActiveDevice()) return
        // Nothing to sync unless the UI is paused with the device on, or the buffer is non-empty
        // and not yet marked as saved.
        if (!onlineUiPausedWithDeviceOn && (onlineLastStopSavedToDevice || _onlineHistory.value.isEmpty())) return

        onlineUiPausedWithDeviceOn = false
        _onlineUiPaused.value = false

        // The buffer is kept but marked saved, so the phase becomes StoppedSaved rather than
        // StoppedWithBuffer.
        if (_onlineHistory.value.isNotEmpty()) {
            onlineLastStopSavedToDevice = true
        }

        recomputeOnlineMonitoringPhase()

        _sessionInfos.value = emptyList()
        dataCacheBySelection.clear()
        // Without the serial, the cleared cache is not treated as loaded for any device.
        hostSessionDataDeviceSerial = null

        // The session list stays empty for at least 650 ms before it is reloaded.
        delay(650L)
        // A failed reload is only logged and leaves the session list empty.
        try {
            loadSessionsDataImpl(withData = false, selectedSessionIndexes = null, forceRefresh = true)
        } catch (e: Throwable) {
            AppLogger.error("SessionLoad", "syncOnlineAfterDeviceRecordingStopped", e)
        }
    }

    /** Переводит устройство в [DeviceStatus.WAIT]; true, если статус подтверждён. */
    suspend fun ensureOnlineStatusWait(): Boolean {
        val dev = device ?: return false
        if (dev.status === DeviceStatus.WAIT) return true
        return runCatching {
            val statuses = listOf(
                makeReport(UsbCommands.SET_STATUS, 3, 3)
            )
            // Up to 4 SET_STATUS/GET_STATUS rounds with a 300 ms pause each, so at least 1.2 s
            // before giving up.
            for (attempt in 0 until 4) {
                perform(statuses[attempt % statuses.size])
                delay(300L)
                val state = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                // The cached status is updated every round, even when it is not WAIT.
                dev.updateStatus(state)
                if (state === DeviceStatus.WAIT) return@runCatching true
            }
            false
        }.getOrElse { e ->
            AppLogger.warn("Online", "ensureOnlineStatusWait error", e)
            false
        }
    }

    fun setOnlinePollInterval(seconds: Int) {
        // Clamped to 1..60, so 0 becomes 1 and 120 becomes 60.
        _onlinePollIntervalSec.value = seconds.coerceIn(1, 60)
    }

    fun clearOnlineHistory() {
        _onlineHistory.value = emptyList()
        onlineUiPausedWithDeviceOn = false
        onlineLastStopSavedToDevice = false
        _onlineUiPaused.value = false
        recomputeOnlineMonitoringPhase()
    }

    private fun isOnlineMonitoringActiveForActiveDevice(): Boolean {
        val enabled = _onlineMonitoringEnabled.value
        val owner = _onlineMonitoringOwnerHidPath.value
        val active = DeviceService.activeHidPath
        // A null owner never matches, even when no HID path is active.
        return enabled &&
            owner != null &&
            owner == active
    }

    private fun recomputeOnlineMonitoringPhase() {
        val active = isOnlineMonitoringActiveForActiveDevice()
        val hasBuffer = _onlineHistory.value.isNotEmpty()
        val devStatus = device?.status
        // Order matters: active monitoring overrides a pause, and a pause counts only while the
        // device is still ON.
        _onlineMonitoringPhase.value = when {
            active -> OnlineMonitoringPhase.Active
            onlineUiPausedWithDeviceOn && devStatus === DeviceStatus.ON ->
                OnlineMonitoringPhase.PausedOpenSession

            hasBuffer && onlineLastStopSavedToDevice -> OnlineMonitoringPhase.StoppedSaved
            hasBuffer -> OnlineMonitoringPhase.StoppedWithBuffer
            else -> OnlineMonitoringPhase.Idle
        }
    }

    fun hasUnfinishedDeviceRecordingSession(): Boolean {
        if (device == null) return false
        if (isOnlineMonitoringActiveForActiveDevice()) return false
        return device?.status === DeviceStatus.ON
    }

    /**
     * Подсветка пункта «Онлайн»: онлайн на паузе при включённом устройстве, либо устройство в
     * [DeviceStatus.ON] без активного мониторинга и с непустым буфером.
     */
    fun shouldHighlightOnlineNavItem(): Boolean {
        // The paused phase highlights the item whatever the current device status.
        if (_onlineMonitoringPhase.value === OnlineMonitoringPhase.PausedOpenSession) return true
        if (device?.status !== DeviceStatus.ON) return false
        if (isOnlineMonitoringActiveForActiveDevice()) return false
        if (_onlineHistory.value.isEmpty()) return false
        return true
    }

}
