package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.DeviceConfig
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/*
 * Clears the device sessions, then writes the configuration, and resets the saving flag.
 */
private fun runClearSessionsThenWriteConfig(
    saveScope: CoroutineScope,
    isSavingConfig: MutableState<Boolean>,
    manager: DeviceManager,
    tr: (String, String) -> String,
    saveStatus: MutableState<String>,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startT: MutableState<DeviceConfig.StartType>,
    blink: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    periodCustom: MutableState<Boolean>
) {
    // Set before launching, so the flag is already true when this function returns.
    setIsSavingConfig(isSavingConfig, true)
    saveScope.launch {
        try {
            val ok = manager.clearDeviceSessionsBlocking()
            if (!ok) {
                // A failed clear skips the configuration write. The manager's last error is shown
                // if present, otherwise tr picks the Russian or English fallback.
                setSaveStatus(
                    saveStatus,
                    manager.lastConfigWriteError
                        ?: tr(
                            "Не удалось выполнить очистку как «Очистить сессии на устройстве» в настройках",
                            "Failed to clear data using \"Clear sessions on device\" flow in settings",
                        ),
                )
            } else {
                // Reached only after the sessions were cleared successfully.
                commitConfigToDevice(
                    manager, cfg, hasStartDelay, tr, periodOptions, name, period, recType, startT, blink,
                    scheduled, alarmDate, alarmTime, stopDate, stopTime, startDelayMin, saveStatus, periodCustom,
                )
            }
        } finally {
            // Runs whether the clear or write returns, throws or is cancelled, so the flag never
            // stays set.
            setIsSavingConfig(isSavingConfig, false)
        }
    }
}
