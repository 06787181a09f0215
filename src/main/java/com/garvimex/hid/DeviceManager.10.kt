package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceManager : DeviceServiceDelegate {

    companion object

    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope and other launched
     * refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob())

    private val _lastMeasure = MutableStateFlow(LastMeasure())

    /**
     * Запрашивает последнее измерение у трубки в фоне и обновляет [_lastMeasure].
     */
    fun refreshLastMeasure() {
        val dev = getDevice()
        if (dev == null) {
            return
        }
        scope.launch(Dispatchers.Default) {
            try {
                val response = perform(makeReport(UsbCommands.GET_MEASURE_LAST))
                val lm = LastMeasure.makeWith(dev, response)
                _lastMeasure.value = lm
            } catch (e: Exception) {
                AppLogger.warn("Online", "refreshLastMeasure error", e)
            }
        }
    }

    /**
     * Онлайн ON: до 4 попыток SET_STATUS с проверкой статуса трубки.
     */
    suspend fun ensureOnlineStatusOn(): Boolean {
        val dev = getDevice() ?: return false
        // Trusts the cached status and sends no commands if it is already ON.
        if (dev.status == DeviceStatus.ON) return true
        return try {
            val statusReports = listOf(
                makeReport(UsbCommands.SET_STATUS, 2, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 2)
            )
            // Alternates the two SET_STATUS reports by attempt index, so attempts 0 and 2 send (2,
            // 3) and attempts 1 and 3 send (3, 2).
            repeat(4) { attempt ->
                perform(statusReports[attempt % statusReports.size])
                // Waits 300 ms after each SET_STATUS before reading the status back with
                // GET_STATUS.
                delay(300)
                val statusData = perform(makeReport(UsbCommands.GET_STATUS))
                val status = Device.Builder.parseDeviceStatus(statusData)
                // Stores every status read back, so the device keeps the last reported status even
                // when all four attempts fail.
                dev.updateStatus(status)
                if (status == DeviceStatus.ON) return true
            }
            false
        } catch (e: Throwable) {
            AppLogger.warn("Online", "ensureOnlineStatusOn error", e)
            false
        }
    }

    /**
     * Перевод трубки в OFF: до 4 попыток SET_STATUS с проверкой статуса трубки.
     */
    suspend fun ensureOnlineStatusOff(): Boolean {
        val dev = getDevice() ?: return false
        if (dev.status == DeviceStatus.OFF) return true
        return try {
            val statusReports = listOf(
                makeReport(UsbCommands.SET_STATUS, 1, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 1)
            )
            // Same alternation as for ON: attempts 0 and 2 send (1, 3), attempts 1 and 3 send (3,
            // 1).
            repeat(4) { attempt ->
                perform(statusReports[attempt % statusReports.size])
                delay(300)
                val statusData = perform(makeReport(UsbCommands.GET_STATUS))
                val status = Device.Builder.parseDeviceStatus(statusData)
                dev.updateStatus(status)
                if (status == DeviceStatus.OFF) return true
            }
            false
        } catch (e: Throwable) {
            AppLogger.warn("Online", "ensureOnlineStatusOff error", e)
            false
        }
    }

    fun deviceStatusChangeNeedsRecordingConfirm(
        from: DeviceStatus,
        to: DeviceStatus,
    ): Boolean =
        from == DeviceStatus.ON && (to == DeviceStatus.OFF || to == DeviceStatus.WAIT)

    /**
     * Смена онлайн-статуса трубки; после успешного OFF/WAIT синхронизирует онлайн-сессию.
     */
    suspend fun applyDeviceStatusChange(target: DeviceStatus): Boolean {
        val ok = when (target) {
            DeviceStatus.ON -> ensureOnlineStatusOn()
            DeviceStatus.OFF -> ensureOnlineStatusOff()
            DeviceStatus.WAIT -> ensureOnlineStatusWait()
            else -> return false
        }
        // The online session is synced only after a confirmed OFF or WAIT, never after ON or a
        // failure.
        if (ok && (target == DeviceStatus.OFF || target == DeviceStatus.WAIT)) {
            syncOnlineAfterDeviceRecordingStopped()
        }
        return ok
    }

}
