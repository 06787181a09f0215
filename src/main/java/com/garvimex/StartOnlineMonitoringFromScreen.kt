/*
 * Reads the poll interval, asks the manager to start online monitoring with it, and maps the start
 * result onto the onlineError state, writing a localized message only for the two failure results.
 */
package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.OnlineMonitoringStartResult

/** Запускает онлайн-лог и переводит результат [DeviceManager] в текст ошибки экрана. */
internal suspend fun startOnlineMonitoringFromScreen(
    manager: DeviceManager,
    appLang: AppLanguage,
    pollInterval: State<Int>,
    onlineError: MutableState<String>,
) {
    // The interval is read once here, so later changes to pollInterval do not affect this start.
    val pollIntervalSeconds = pollInterval.value
    when (manager.startOnlineMonitoring(pollIntervalSeconds)) {
        // Success does not clear onlineError, so any earlier message stays as it was.
        OnlineMonitoringStartResult.Success -> Unit
        OnlineMonitoringStartResult.CouldNotEnableOn ->
            onlineError.value = I18n.string(appLang, TrKey.ONLINE_ERR_ENABLE_MONITOR)
        OnlineMonitoringStartResult.ConflictingOwner ->
            onlineError.value = I18n.string(appLang, TrKey.ONLINE_ERR_OTHER_DEVICE_BUSY)
    }
}
