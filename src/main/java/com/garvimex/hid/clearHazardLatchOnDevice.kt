package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Снимает защёлку Hazard прямо с подключённого устройства (set_config + refresh).
 */
internal suspend fun DeviceManager.clearHazardLatchOnDevice(dev: Device, onDone: ((Boolean) -> Unit)?) {
    var ok = false
    try {
        // Оставляем только биты состояния, биты защёлки сбрасываем
        dev.config.hazardFlags = dev.config.hazardFlags and 3
        // ok becomes true only if writeConfig succeeds, so any exception leaves it false.
        ok = writeConfig()
        if (ok) {
            refreshHazardLatchAlert()
        }
    } catch (e: Exception) {
        AppLogger.warn("Hazard", "clearHazardLatchOnDevice failed", e)
    } finally {
        // Runs on every exit, so onDone always fires exactly once, on the main thread.
        withContext(Dispatchers.Main) {
            notifyHazardClearResult(onDone, ok)
        }
    }
}
