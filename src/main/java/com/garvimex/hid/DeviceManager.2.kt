package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import com.garvimex.reports.HazardThreshold
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceManager : DeviceServiceDelegate {

    /**
     * SupervisorJob keeps one failed launched operation from cancelling the others in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Guards the deadline and time-read failure fields, which can be touched from several
     * coroutines.
     */
    private val devicePolicyLock = Any()

    private var optionalHidReadsQuietUntilMs: Long = 0L
    private var suppressLegacyAutoNormalizeUntilMs: Long = 0L
    private var timeGetFailureStreak: Int = 0
    private var lastTimeGetSelfHealAttemptMs: Long = 0L
    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)

    private var legacyNormalizeInProgress: Boolean = false

    /**
     * Mirrored into isLoadingState for observers. The two are set together.
     */
    var isLoading: Boolean = false
        private set

    private var legacyNonOffUserChoseKeepSessions: Boolean = false
    /**
     * Only pushes the deadline later. A shorter duration never cuts an existing quiet window.
     */
    private fun extendOptionalHidReadsQuiet(durationMs: Long = 45_000L) {
        synchronized(devicePolicyLock) {
            val until = System.currentTimeMillis() + durationMs
            if (until > optionalHidReadsQuietUntilMs) optionalHidReadsQuietUntilMs = until
        }
    }
    private fun optionalHidReadsQuietActive(): Boolean =
        synchronized(devicePolicyLock) { System.currentTimeMillis() < optionalHidReadsQuietUntilMs }
    /**
     * Like the quiet window, this deadline only moves forward.
     */
    private fun suppressLegacyAutoNormalize(durationMs: Long = 40_000L) {
        synchronized(devicePolicyLock) {
            val until = System.currentTimeMillis() + durationMs
            if (until > suppressLegacyAutoNormalizeUntilMs) suppressLegacyAutoNormalizeUntilMs = until
        }
    }
    private fun legacyAutoNormalizeSuppressed(): Boolean =
        synchronized(devicePolicyLock) { System.currentTimeMillis() < suppressLegacyAutoNormalizeUntilMs }

    private fun resetTimeGetFailureStreak() {
        synchronized(devicePolicyLock) {
            timeGetFailureStreak = 0
        }
    }

    /**
     * Counts one more time-read failure, then reports whether a self-heal should run now. It is
     * needed when forced or after 4 or more failures in a row, and only if more than 8 s have
     * passed since the last attempt. For example, the 4th failure 10 s after the previous attempt
     * returns true and restarts the cooldown. The streak is not cleared here; only
     * resetTimeGetFailureStreak clears it.
     */
    private fun markTimeGetFailureAndNeedSelfHeal(force: Boolean): Boolean {
        synchronized(devicePolicyLock) {
            timeGetFailureStreak += 1
            val now = System.currentTimeMillis()
            val cooldownPassed = now - lastTimeGetSelfHealAttemptMs > 8_000L
            val needByStreak = timeGetFailureStreak >= 4
            val need = (force || needByStreak) && cooldownPassed
            if (need) lastTimeGetSelfHealAttemptMs = now
            return need
        }
    }

    /**
     * Returns null when the reply is empty or too short to hold the 4 time bytes. With a leading
     * 0x00, the time bytes sit at indexes 3..6, so at least 7 bytes are needed.
     */
    private fun parseTimeGetInstantOrNull(response: ByteArray): Instant? {
        if (response.isEmpty()) return null

        // Если первый байт 0x00, счётчик смещён на один байт;
        // сразу за счётчиком идут 4 байта времени прибора (little-endian).
        val countIdx = if (response[0] == 0x00.toByte()) 2 else 1
        val dataStart = countIdx + 1
        if (response.size < dataStart + 4) return null

        val bb = ByteBuffer.wrap(response, dataStart, 4).order(ByteOrder.LITTLE_ENDIAN)
        // The mask reads the value as unsigned, so bytes FF FF FF FF give 4294967295 rather than
        // -1.
        val epoch = bb.getInt().toLong() and 0xffffffffL
        return deviceEpochSecondsToInstant(epoch)
    }

    private val _connectedDevice = MutableStateFlow<Device?>(null)
    var device: Device?
        get() = _connectedDevice.value
        private set(value) {
            _connectedDevice.value = value
        }

    var data: DeviceData? = null
        private set

    private val _dataFlow = MutableStateFlow<DeviceData?>(null)
    val dataFlow: StateFlow<DeviceData?> = _dataFlow // Для UI/других потребителей

    var dataBuilder: DeviceData.Builder? = null
        private set

    private val _isLoadingState = MutableStateFlow(false)
    val isLoadingState: StateFlow<Boolean> = _isLoadingState

    // Число сохранённых сессий в памяти.
    private val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessionInfos: StateFlow<List<SessionInfo>> = _sessionInfos

    // Прогресс активных операций.
    private val _loadingProgress = MutableStateFlow(LoadingProgress())
    val loadingProgress: StateFlow<LoadingProgress> = _loadingProgress

    private val _lastMeasure = MutableStateFlow(LastMeasure())
    val lastMeasure: StateFlow<LastMeasure> = _lastMeasure

    private val _onlineUiPaused = MutableStateFlow(false)
    val onlineUiPaused: StateFlow<Boolean> = _onlineUiPaused
    private val _onlineMonitoringPhase = MutableStateFlow(OnlineMonitoringPhase.OFF)
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> = _onlineMonitoringPhase

    private val _onlineMonitoringEnabled = MutableStateFlow(true)
    val onlineMonitoringEnabled: StateFlow<Boolean> = _onlineMonitoringEnabled
    private val _onlineMonitoringOwnerHidPath = MutableStateFlow("")
    val onlineMonitoringOwnerHidPath: StateFlow<String> = _onlineMonitoringOwnerHidPath
    private val _onlinePollIntervalSec = MutableStateFlow(60)
    val onlinePollIntervalSec: StateFlow<Int> = _onlinePollIntervalSec
    private val _onlineHistory = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> = _onlineHistory
    private val _chartViolationThresholds = MutableStateFlow(DEFAULT_CHART_VIOLATION_THRESHOLDS)
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = _chartViolationThresholds

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) {
        _chartViolationThresholds.value = thresholds
    }

    private val _pendingHazardLatchAlert = MutableStateFlow(HazardLatchAlert(active = false, message = ""))
    val pendingHazardLatchAlert: StateFlow<HazardLatchAlert> = _pendingHazardLatchAlert

    fun saveCurrentSessionSafelyAndSwitchOff(onFinished: ((success: Boolean, message: String?) -> Unit)? = null) {
        // A busy or missing device is reported through onFinished from a launched coroutine, not
        // inline.
        if (legacyNormalizeInProgress || isLoading) {
            val msgBusy = tr(
                "Сейчас выполняется другая операция. Дождитесь завершения и повторите.",
                "Another operation is in progress. Please wait and try again."
            )
            scope.launch { onFinished?.invoke(false, msgBusy) }
            return
        }
        val dev = device
        if (dev == null) {
            val msg = tr("Прибор не подключён.", "Device is not connected.")
            scope.launch { onFinished?.invoke(false, msg) }
            return
        }
        scope.launch(Dispatchers.Default) {
            var ok = false
            var failMsg: String? = null
            try {
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(
                    active = true,
                    message = tr(
                        "Безопасное сохранение: переводим прибор в OFF…",
                        "Safe save: switching device to OFF..."
                    )
                )
                // Drops any pending non-OFF decision so it is not acted on while this save runs.
                _pendingLegacyNonOffDecision.value = null
                val wentOff = ensureOnlineStatusOff()
                if (!wentOff) {
                    failMsg = tr(
                        "Не удалось перевести прибор в OFF. Проверьте USB и повторите.",
                        "Failed to switch device to OFF. Check USB and try again."
                    )
                } else {
                    // Pause after the switch to OFF before reading the session list.
                    delay(650L)
                    _loadingProgress.value = LoadingProgress(
                        active = true,
                        message = tr(
                            "Безопасное сохранение: читаем список сессий…",
                            "Safe save: reading sessions list..."
                        )
                    )
                    loadSessionsDataImpl(
                        countLimitBySessions = false,
                        measurementReadDurationOverride = null
                    )
                    // Success is set only if loadSessionsDataImpl returned without throwing.
                    ok = true
                    AuditLogger.log(
                        AuditAction.SESSION_LOAD,
                        tr(
                            "Безопасное завершение текущей сессии",
                            "Safe finalize of current session"
                        ) + ": " + dev.name + ", " + tr("статус", "status") + "=OFF"
                    )
                }
            } catch (e: Exception) {
                // Falls back to toString when the exception has no usable message.
                failMsg = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                AppLogger.error("Session", "saveCurrentSessionSafelyAndSwitchOff failed", e)
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
            }
            // The result is delivered on the Main dispatcher, after the loading state has been
            // reset.
            withContext(Dispatchers.Main) { onFinished?.invoke(ok, failMsg) }
        }
    }
    /**
     * Пользователь согласился на нормализацию: сбрасываем ожидающее решение
     * и запускаем нормализацию прибора.
     */
    fun acceptPendingLegacyNonOffDecisionAndNormalize() {
        // Ignored while busy or when no decision is pending, so a repeated accept does nothing.
        if (legacyNormalizeInProgress || isLoading) return
        if (_pendingLegacyNonOffDecision.value == null) return
        // Accepting means sessions are not kept, so any earlier keep choice is cleared.
        legacyNonOffUserChoseKeepSessions = false
        _pendingLegacyNonOffDecision.value = null
        legacyNormalizeDeviceLikeSave()
    }

}
