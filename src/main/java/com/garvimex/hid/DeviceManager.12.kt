package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.logging.AppLogger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class DeviceManager : DeviceServiceDelegate {
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private var onlineLifecycleJob: Job? = null
    private var lastOnlineStopRequestedOff: Boolean = false
    private var onlineUiPausedWithDeviceOn: Boolean = false
    private val _onlineUiPaused = MutableStateFlow(false)
    private val _onlineMonitoringEnabled = MutableStateFlow(false)
    private val _onlineMonitoringOwnerHidPath = MutableStateFlow<String?>(null)
    private val _onlinePollIntervalSec = MutableStateFlow(10)
    private val _onlineHistory = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())

    companion object

    suspend fun startOnlineMonitoring(intervalSec: Int = _onlinePollIntervalSec.value): OnlineMonitoringStartResult {
        // Waits for a stop launched by stopOnlineMonitoring to finish, so a pending OFF cannot
        // land after this new session has started.
        onlineLifecycleJob?.join()
        val deviceConfigPeriod = getDevice()?.config?.period ?: 0
        val normalizedConfigPeriod = deviceConfigPeriod.coerceAtLeast(0)
        // Poll at half the device period (at least every second); without a period use the requested interval.
        val effectiveIntervalSec = when {
            // For example, a period of 7 gives 3 s and a period of 2 gives 1 s.
            normalizedConfigPeriod >= 2 -> (normalizedConfigPeriod / 2).coerceAtLeast(1)
            normalizedConfigPeriod == 1 -> 1
            else -> intervalSec
        }
        setOnlinePollInterval(effectiveIntervalSec)
        val activePath = DeviceService.activeHidPath
        // Returns before touching history, status or ownership.
        if (activePath == null) {
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        // Resume only when the UI paused with the device ON and history is kept, so the session
        // continues without clearing.
        val resumeAfterUiPause =
            !_onlineMonitoringEnabled.value &&
            onlineUiPausedWithDeviceOn &&
            getDevice()?.status == DeviceStatus.ON &&
            _onlineHistory.value.isNotEmpty()
        if (!_onlineMonitoringEnabled.value) {
            if (!resumeAfterUiPause) {
                clearOnlineHistory()
                getDevice()?.let { dev ->
                    try {
                        val raw = perform(makeReport(UsbCommands.GET_STATUS))
                        val liveStatus = Device.Builder.parseDeviceStatus(raw)
                        dev.updateStatus(liveStatus)
                        // The previous stop asked for OFF but the device still reports ON, so OFF
                        // is retried and given 650 ms to settle before a new session.
                        if (lastOnlineStopRequestedOff && liveStatus == DeviceStatus.ON) {
                            AppLogger.warn(
                                "Online",
                                "Device still ON after stop-with-save; retry OFF before new session",
                            )
                            if (!ensureOnlineStatusOff()) {
                                return OnlineMonitoringStartResult.CouldNotEnableOn
                            }
                            delay(650)
                        }
                    } catch (e: Throwable) {
                        AppLogger.warn("Online", "GET_STATUS before startOnlineMonitoring", e)
                    }
                }
                lastOnlineStopRequestedOff = false
            } else {
                // Device is still ON from previous run: only continue polling, do not clear history/status.
                onlineUiPausedWithDeviceOn = false
                _onlineUiPaused.value = false
                lastOnlineStopRequestedOff = false
            }
        }
        if (_onlineMonitoringEnabled.value) {
            // Only the HID path that enabled monitoring may relaunch the loop; any other path is
            // refused.
            if (_onlineMonitoringOwnerHidPath.value != activePath) {
                AppLogger.warn(
                    "Online",
                    "startOnlineMonitoring: owner mismatch active=$activePath owner=${_onlineMonitoringOwnerHidPath.value}",
                )
                return OnlineMonitoringStartResult.ConflictingOwner
            }
            launchOnlinePollingLoop()
            refreshLastMeasure()
            recomputeOnlineMonitoringPhase()
            return OnlineMonitoringStartResult.Success
        }
        // On resume the device is already ON, so no ON command is sent.
        val ok = if (resumeAfterUiPause) true else ensureOnlineStatusOn()
        if (!ok) {
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        _onlineMonitoringOwnerHidPath.value = activePath
        _onlineMonitoringEnabled.value = true
        launchOnlinePollingLoop()
        refreshLastMeasure()
        recomputeOnlineMonitoringPhase()
        return OnlineMonitoringStartResult.Success
    }

    fun stopOnlineMonitoring(
        switchToOff: Boolean = true,
        awaitDeviceOff: Boolean = false,
    ) {
        // Fire-and-forget stop; the job is kept so the next startOnlineMonitoring joins it first.
        onlineLifecycleJob = scope.launch(Dispatchers.Default) {
            stopOnlineMonitoringSuspend(
                switchToOff = switchToOff,
                awaitDeviceOff = awaitDeviceOff,
            )
        }
    }
}
