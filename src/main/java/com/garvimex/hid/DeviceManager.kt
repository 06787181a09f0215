package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.AppLanguage
import com.garvimex.common.BatchBuilder
import com.garvimex.common.Platform
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.common.currentPlatform
import com.garvimex.common.deviceEpochSecondsToInstant
import com.garvimex.common.getCurrentPlatform
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.LastConfigStore
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclImporter
import com.garvimex.reports.EclLegacyBinary
import com.garvimex.reports.EclPhysicalToRawEncoder
import com.garvimex.reports.HazardLatchAnalyzer
import com.garvimex.reports.HazardThreshold
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Class for managing USB-connected device operations.
 * Handles device initialization, data loading, and configuration.
 *
 * Owns HID session state for one transport. Reads and writes device time, saves ECL files, and
 * resets every published flow when the device goes away.
 *
 * Состояние устройства и сессий; обработка событий подключения HID.
 */
class DeviceManager(
    private val transport: DeviceTransport = defaultDeviceTransport(),
    /**
     * SupervisorJob keeps one failed launched operation from cancelling the others in this scope.
     * The derived flows below use SharingStarted.Eagerly on this scope, so their combine blocks
     * start at construction.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : DeviceServiceDelegate {

    /**
     * Reads the UI language on every call, so text built earlier keeps the language of that
     * moment; any language other than RU gets the English string.
     */
    internal fun tr(ru: String, en: String): String =
        if (UiLanguagePrefs.language() == AppLanguage.RU) ru else en
    /**
     * Set for the whole run of legacyNormalizeDeviceLikeSave and legacyMainFormSaveMrYes. While it
     * is true, disconnect events skip resetDevice, getFullInfo after attach is deferred,
     * non-forced time reads return early, and a second normalize or mrYes call is refused.
     */
    private var legacyNormalizeInProgress = false

    /**
     * Guards the four timing fields below, which are touched from several coroutines; every helper
     * that reads or changes them holds this lock.
     */
    private val devicePolicyLock = Any()
    /**
     * Wall-clock deadline in milliseconds until which getDeviceTime without force returns early;
     * the extend helper only ever moves it later.
     */
    private var optionalHidReadsQuietUntilMs: Long = 0L
    /**
     * Deadline until which getFullInfoSuspend does not raise the non-OFF prompt for a device found
     * outside OFF.
     */
    private var suppressLegacyAutoNormalizeUntilMs: Long = 0L
    /**
     * Number of consecutive getDeviceTime rounds in which none of the three TIME_GET tries
     * produced a parsable time; any successful parse resets it to 0.
     */
    private var timeGetFailureStreak: Int = 0
    /**
     * Time of the last self-heal that was allowed to go ahead; it enforces the 8 s cooldown
     * between DeviceService resets.
     */
    private var lastTimeGetSelfHealAttemptMs: Long = 0L

    /**
     * Non-null while the UI should ask what to do with a device found in a status other than OFF.
     * Only getFullInfoSuspend sets it; dismiss, accept, safe save and resetDevice clear it.
     */
    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)
    val pendingLegacyNonOffDecision: StateFlow<LegacyNonOffDecision?> = _pendingLegacyNonOffDecision

    /** Пользователь закрыл запрос Legacy non-off и оставил сессии без предварительной настройки. */
    private var legacyNonOffUserChoseKeepSessions = false

    /**
     * With no device, only the prompt is cleared. With a device, the choice to keep sessions is
     * remembered, so getFullInfoSuspend does not raise the prompt again until didConnectDevice or
     * resetDevice resets the choice. The session catalog is then loaded without channel data.
     */
    fun dismissPendingLegacyNonOffDecision() {
        val dev = device
        if (dev == null) {
            _pendingLegacyNonOffDecision.value = null
            return
        }
        legacyNonOffUserChoseKeepSessions = true
        _pendingLegacyNonOffDecision.value = null
        // getSessions returns after refreshing the count when a catalog is already in memory, so
        // this may cause no device traffic.
        getSessions(false)
    }

    /**
     * Backing flow for device; uiDevice, isOfflineFromEclFile and the polling checks all read it.
     */
    private val _connectedDevice = MutableStateFlow<Device?>(null)

    /**
     * Только физически подключённый по HID прибор.
     * Для сохранения offline-состояния после переключения режима используйте [uiDevice].
     */
    val connectedDevice: StateFlow<Device?>
        get() = _connectedDevice
    /**
     * Reads and writes go straight through the flow, so every assignment (getFullInfoSuspend,
     * refreshAdjustFromDevice, resetDevice) is published to connectedDevice and to the combined
     * flows.
     */
    var device: Device?
        get() = _connectedDevice.value
        private set(value) {
            _connectedDevice.value = value
        }

    /**
     * Last loaded or imported session data. Writers mirror it into _dataFlow themselves;
     * loadSessionsDataImpl publishes it only after the last-measure read.
     */
    var data: DeviceData? = null
        private set
    internal val _dataFlow = MutableStateFlow<DeviceData?>(null)
    val dataFlow: StateFlow<DeviceData?> = _dataFlow
    /**
     * Non-null only while sessions are being read. getDeviceData takes the builder from this field
     * rather than from a parameter, so it must be assigned before that call.
     */
    var dataBuilder: DeviceData.Builder? = null
        private set

    /**
     * Raised by long operations and cleared in their finally blocks; safe save and
     * accept-normalize refuse to start while it is true.
     */
    var isLoading: Boolean = false
        private set
    internal val _isLoadingState = MutableStateFlow(false)
    val isLoadingState: StateFlow<Boolean> = _isLoadingState

    /**
     * Size of the session catalog; updated after each catalog read and reset to 0 on erase or
     * disconnect.
     */
    internal val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    /**
     * Session catalog as last read from the device's MFT or taken from an imported ECL file;
     * forced refreshes empty it first so stale entries are not shown.
     */
    internal val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessionInfos: StateFlow<List<SessionInfo>> = _sessionInfos

    /**
     * A default LoadingProgress() means idle, and each finally that ends a long operation writes
     * it back.
     */
    internal val _loadingProgress = MutableStateFlow(LoadingProgress())
    val loadingProgress: StateFlow<LoadingProgress> = _loadingProgress

    /**
     * Last measurement read from the device; cleared whenever the adjustment or the session data
     * is reset.
     */
    internal val _lastMeasure = MutableStateFlow<LastMeasure?>(null)
    val lastMeasure: StateFlow<LastMeasure?> = _lastMeasure

    /**
     * The polling loop currently tracked; launchOnlinePollingLoop cancels the previous loop before
     * it starts a new one.
     */
    private var onlinePollingJob: Job? = null
    /**
     * Last stop launched by stopOnlineMonitoring; startOnlineMonitoring joins it, so a start never
     * overlaps a stop that is still running.
     */
    private var onlineLifecycleJob: Job? = null

    /**
     * Whether the last stop asked for OFF. If the device is still ON at the next fresh start,
     * startOnlineMonitoring retries OFF before it opens a new session.
     */
    private var lastOnlineStopRequestedOff = false

    /** UI онлайна на паузе, пока устройство оставалось в [DeviceStatus.ON]. */
    private var onlineUiPausedWithDeviceOn = false

    /**
     * True, если после остановки онлайна буфер истории отражён как сохранённая на устройстве сессия;
     * сбрасывается при очистке буфера.
     */
    private var onlineLastStopSavedToDevice = false

    /**
     * Public mirror of onlineUiPausedWithDeviceOn for the UI.
     */
    private val _onlineUiPaused = MutableStateFlow(false)
    val onlineUiPaused: StateFlow<Boolean> = _onlineUiPaused

    /**
     * Derived value, rewritten only by recomputeOnlineMonitoringPhase from the flags and the
     * history buffer.
     */
    private val _onlineMonitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> = _onlineMonitoringPhase

    /**
     * True while a polling loop is meant to run; the loop checks it on every round.
     */
    private val _onlineMonitoringEnabled = MutableStateFlow(false)
    val onlineMonitoringEnabled: StateFlow<Boolean> = _onlineMonitoringEnabled
    /**
     * HID path that started monitoring; polling stays idle while the active path differs from it.
     */
    private val _onlineMonitoringOwnerHidPath = MutableStateFlow<String?>(null)
    val onlineMonitoringOwnerHidPath: StateFlow<String?> = _onlineMonitoringOwnerHidPath

    /**
     * Seconds between polls; setOnlinePollInterval keeps it within 1..60.
     */
    private val _onlinePollIntervalSec = MutableStateFlow(1)
    val onlinePollIntervalSec: StateFlow<Int> = _onlinePollIntervalSec

    /**
     * Points appended by the polling loop, capped at ONLINE_HISTORY_MAX_POINTS.
     */
    private val _onlineHistory = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> = _onlineHistory

    /** Пороги нарушений для онлайн-графика. */
    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = _chartViolationThresholds

    /** Ожидающее показа оповещение о срабатывании порога. */
    private val _pendingHazardLatchAlert = MutableStateFlow<HazardLatchAlert?>(null)
    /**
     * Set and cleared only by refreshHazardLatchAlert and dismissHazardLatchAlert.
     */
    val pendingHazardLatchAlert: StateFlow<HazardLatchAlert?> = _pendingHazardLatchAlert

    /** Запрос открыть в отчётах вкладку «Нарушения». */
    private val _reportFocusViolationsTab = MutableStateFlow(false)
    /**
     * Consumed once through consumeReportViolationsTabFocus.
     */
    val reportFocusViolationsTab: StateFlow<Boolean> = _reportFocusViolationsTab

    /**
     * Clock last read with TIME_GET; null after resetDevice.
     */
    private val _deviceTime = MutableStateFlow<Instant?>(null)
    val deviceTime: StateFlow<Instant?> = _deviceTime

    /**
     * Up to 8 loaded data sets keyed by selectionKey. Insertion order is kept, so putDataCache
     * evicts the oldest entry first.
     */
    internal val dataCacheBySelection = linkedMapOf<String, DeviceData>()
    /**
     * Serial of the unit whose sessions are held in data. reusableSessionChannelsFrom reuses
     * parsed channels only when this matches the connected serial, so channels from another unit
     * or from an import are not reused.
     */
    internal var hostSessionDataDeviceSerial: Int? = null

    /** Модель прибора из импортированного .ecl-файла. */
    private val _offlineDevice = MutableStateFlow<Device?>(null)
    val offlineDevice: StateFlow<Device?> = _offlineDevice

    /** Прибор для UI: модель из [offlineDevice] либо физический [connectedDevice]. */
    val uiDevice: StateFlow<Device?> = combine(_connectedDevice, _offlineDevice) { conn, offline ->
        when {
            // If only one of the two is present, that one is used; if both are null, the result is
            // null.
            offline == null -> conn
            conn == null -> offline
            // When both a connected device and an imported model exist, the hardware wins.
            else -> conn
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** true, когда в UI подставлена модель из .ecl, а не из железа. */
    val isOfflineFromEclFile: StateFlow<Boolean> =
        combine(_connectedDevice, _offlineDevice) { conn, offline ->
            isOfflineFromEclFile(conn, offline)
        }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Имя импортированного .ecl-файла для текущего offline-сеанса. */
    private val _offlineEclFileName = MutableStateFlow<String?>(null)
    val offlineEclFileName: StateFlow<String?> = _offlineEclFileName

    /** Список USB HID-путей подключённых приборов. */
    private val _usbHidPaths = MutableStateFlow<List<String>>(emptyList())
    val usbHidPaths: StateFlow<List<String>> = _usbHidPaths

    /** Подсказки серийных номеров по USB-пути. */
    private val _usbPathSerialHints = MutableStateFlow<Map<String, String>>(emptyMap())
    val usbPathSerialHints: StateFlow<Map<String, String>> = _usbPathSerialHints

    /**
     * Текущий активный HID-путь. Для Android — [ANDROID_USB_ACTIVE_PATH], для JVM — реальный путь.
     */
    private val _activeUsbHidPath = MutableStateFlow<String?>(null)
    /**
     * Desktop paths arrive from usbHidPathsChanged and activeHidSwitched; Android sets its single
     * fixed path in publishAndroidUsbPathState.
     */
    val activeUsbHidPath: StateFlow<String?> = _activeUsbHidPath

    /** Онлайн-мониторинг идёт на активном устройстве. */
    val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean> =
        combine(
            _onlineMonitoringEnabled,
            _onlineMonitoringOwnerHidPath,
            _activeUsbHidPath,
        ) { enabled, ownerPath, activePath ->
            if (!enabled || ownerPath.isNullOrBlank() || activePath.isNullOrBlank()) return@combine false
            // On desktop (JVM, Windows) the owner is stored as the real HID path and compared
            // directly. On Android the active path is a fixed constant, so the comparison goes
            // through the serial resolved from it.
            val platform = com.garvimex.common.Platform.current()
            if (platform != com.garvimex.common.Platform.ANDROID) {
                ownerPath == activePath
            } else {
                // On Android the owner is matched through the connected device's serial. For
                // example, serial 1234 matches an owner of "1234" or any owner ending in ":1234";
                // a blank serial never matches.
                val serial = resolveOnlinePollingOwnerSerial(activePath)
                serial.isNotBlank() && (ownerPath == serial || ownerPath.endsWith(":$serial"))
            }
        }.stateIn(scope, SharingStarted.Eagerly, false)

    /** Serial of the connected device behind [activePath] (the fixed Android path), or "". */
    private fun resolveOnlinePollingOwnerSerial(activePath: String): String =
        device?.serialNumber?.toString().orEmpty()

    /**
     * getFullInfo cancels this job before it starts another, so overlapping reads collapse to the
     * latest one.
     */
    private var fullInfoJob: Job? = null
    /** Текст последней ошибки записи конфигурации. */
    var lastConfigWriteError: String? = null
        private set

    /**
     * Only moves the deadline later. For example, a 45 s call made while a 120 s window still has
     * 100 s left keeps the 100 s.
     */
    private fun extendOptionalHidReadsQuiet(durationMs: Long = 45_000L) {
        synchronized(devicePolicyLock) {
            val until = System.currentTimeMillis() + durationMs
            if (until > optionalHidReadsQuietUntilMs) optionalHidReadsQuietUntilMs = until
        }
    }
    /**
     * Compared against wall-clock time, so the window ends on its own without a timer.
     */
    private fun optionalHidReadsQuietActive(): Boolean =
        synchronized(devicePolicyLock) { System.currentTimeMillis() < optionalHidReadsQuietUntilMs }
    /**
     * Same rule: the deadline is kept if it is already later than now plus durationMs.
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
     * Counts one failed round and decides whether getDeviceTime should reset the HID service. A
     * reset is wanted on the fourth or any later consecutive failure, or on any forced failure,
     * but only if more than 8 s have passed since the last one allowed. For example, rounds 1–3
     * return false and round 4 returns true and stamps the time; a forced failure 5 s later
     * returns false. The streak is not reset here.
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
     * Reads the device clock as an unsigned 32-bit little-endian count and converts it with
     * deviceEpochSecondsToInstant; an empty or short reply gives null instead of an exception.
     */
    private fun parseTimeGetInstantOrNull(response: ByteArray): Instant? {
        if (response.isEmpty()) return null

        // Если первый байт 0x00, счётчик смещён на один байт;
        // сразу за счётчиком идут 4 байта времени прибора (little-endian).
        val countIdx = if (response[0] == 0x00.toByte()) 2 else 1
        val dataStart = countIdx + 1
        if (response.size < dataStart + 4) return null

        val bb = ByteBuffer.wrap(response, dataStart, 4).order(ByteOrder.LITTLE_ENDIAN)
        // The mask keeps values above Int.MAX_VALUE positive instead of sign-extending them.
        val epoch = bb.getInt().toLong() and 0xffffffffL
        return deviceEpochSecondsToInstant(epoch)
    }

    fun setChartViolationThresholds(thresholds: List<HazardThreshold>) {
        _chartViolationThresholds.value = thresholds
    }

    /**
     * While a normalize or load is running, and also when no device is present, the reason is
     * reported through onFinished on the scope's default dispatcher. Otherwise the device is
     * switched OFF through ensureOnlineStatusOff, and after a pause only the session catalog is
     * reloaded; the final result is delivered on Dispatchers.Main.
     */
    fun saveCurrentSessionSafelyAndSwitchOff(onFinished: ((success: Boolean, message: String?) -> Unit)? = null) {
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
                    isLoading = true,
                    message = tr(
                        "Безопасное сохранение: переводим прибор в OFF…",
                        "Safe save: switching device to OFF..."
                    )
                )
                // The non-OFF prompt is dropped because this path brings the device to OFF itself.
                _pendingLegacyNonOffDecision.value = null
                val wentOff = ensureOnlineStatusOff()
                if (!wentOff) {
                    failMsg = tr(
                        "Не удалось перевести прибор в OFF. Проверьте USB и повторите.",
                        "Failed to switch device to OFF. Check USB and try again."
                    )
                } else {
                    // Pause after the status change before the MFT is read; the online stop paths
                    // use the same 650 ms.
                    delay(650L)
                    _loadingProgress.value = LoadingProgress(
                        isLoading = true,
                        message = tr(
                            "Безопасное сохранение: читаем список сессий…",
                            "Safe save: reading sessions list..."
                        )
                    )
                    loadSessionsDataImpl(
                        withData = false,
                        selectedSessionIndexes = null
                    )
                    // Set only after the catalog load returns; an exception from the load ends up
                    // in the catch below with its message.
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
                // A blank message falls back to the exception's toString, so the callback never
                // receives empty text.
                failMsg = e.message?.takeIf { it.isNotBlank() } ?: e.toString()
                AppLogger.error("Session", "saveCurrentSessionSafelyAndSwitchOff failed", e)
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
            }
            withContext(Dispatchers.Main) { onFinished?.invoke(ok, failMsg) }
        }
    }

    /**
     * Пользователь согласился на нормализацию: сбрасываем ожидающее решение
     * и запускаем нормализацию прибора.
     */
    fun acceptPendingLegacyNonOffDecisionAndNormalize() {
        // Ignored while busy or when no prompt is pending. The keep-sessions choice is cleared so
        // a later prompt can appear again, then the full normalize runs, which erases the sessions
        // on the device.
        if (legacyNormalizeInProgress || isLoading) return
        if (_pendingLegacyNonOffDecision.value == null) return
        legacyNonOffUserChoseKeepSessions = false
        _pendingLegacyNonOffDecision.value = null
        legacyNormalizeDeviceLikeSave()
    }

    fun dismissHazardLatchAlert() {
        _pendingHazardLatchAlert.value = null
    }

    fun requestReportViolationsTab() {
        _reportFocusViolationsTab.value = true
    }

    /**
     * Returns true at most once per request, because reading clears the flag.
     */
    fun consumeReportViolationsTabFocus(): Boolean {
        val v = _reportFocusViolationsTab.value
        if (v) _reportFocusViolationsTab.value = false
        return v
    }

    /**
     * Переносит границы hazard из конфигурации EXID-прибора в границы нарушений на графике.
     */
    fun syncViolationThresholdsFromDeviceConfig() {
        // Only devices that report EXID hazard support carry thresholds; for any other device the
        // chart thresholds are left unchanged.
        val d = device ?: return
        if (!d.supportsLegacyHazardExid()) return
        setChartViolationThresholds(DeviceHazardCodec.toUiHazardThresholds(d.config, d.type))
    }

    /**
     * Обновляет [HazardLatchAlert]: при сработке AL текст берётся из [HazardLatchAnalyzer]
     * по последней сессии, иначе уведомление сбрасывается.
     */
    fun refreshHazardLatchAlert(lang: AppLanguage = UiLanguagePrefs.language()) {
        // The alert is cleared when there is no device, no EXID support, or neither latch set.
        // Otherwise it is always published, and its summaryText is null when the last-session
        // analysis gives null.
        val d = device
        if (d == null || !d.supportsLegacyHazardExid() ||
            (!d.config.hazardTriggeredLo && !d.config.hazardTriggeredHi)
        ) {
            _pendingHazardLatchAlert.value = null
            return
        }
        val analysis = HazardLatchAnalyzer.analyzeLastSession(
            d.config,
            d.type,
            data,
            d
        )
        _pendingHazardLatchAlert.value = HazardLatchAlert(
            d.config.hazardTriggeredLo,
            d.config.hazardTriggeredHi,
            analysis?.let { HazardLatchAnalyzer.formatDialogBrief(it, lang) }
        )
    }

    /**
     * Drops all host-side session data and the last measure but keeps _sessionInfos and
     * _sessionsCount, which callers reread themselves.
     */
    private fun clearHostMeasurementCaches() {
        data = null
        _dataFlow.value = null
        dataBuilder = null
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
    }

    /**
     * Переводит прибор в OFF перед записью каталога данных, если он ещё не в OFF.
     */
    private suspend fun ensureDeviceOffForDataCatalogWrite() {
        // Reads the live status instead of trusting dev.status. When it is not OFF, the
        // status-change report (offset 3, count 1) is sent and the device is marked OFF after 500
        // ms without a reread.
        val dev = device ?: return
        val pre = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        if (pre != DeviceStatus.OFF) {
            _loadingProgress.value = LoadingProgress(
                true,
                tr(
                    "\u041f\u0435\u0440\u0435\u0432\u043e\u0434\u0438\u043c \u043f\u0440\u0438\u0431\u043e\u0440 \u0432 OFF\u2026",
                    "Switching device to OFF..."
                )
            )
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500)
            dev.updateStatus(DeviceStatus.OFF)
        }
    }

    /**
     * Запись конфигурации hazard.
     * @param clearSessions для [Device.isHazardLoggerAVariant] — запись с очисткой сессий;
     * иначе — запись конфигурации без очистки сессий.
     * Результат записи передаётся в [onFinished] в главном потоке.
     */
    fun writeHazardConfigWithSessionClear(
        clearSessions: Boolean = false,
        onFinished: ((Boolean) -> Unit)? = null
    ) {
        val dev = device
        // Sessions are cleared only for hazard-logger A variants with clearSessions set; every
        // other case writes the config and leaves the sessions in place.
        if (clearSessions && dev?.isHazardLoggerAVariant == true) {
            scope.launch(Dispatchers.Default) {
                var ok = false
                try {
                    isLoading = true
                    _isLoadingState.value = true
                    // The loading flag is raised here; the blocking helper only updates the
                    // progress messages.
                    ok = writeHazardConfigWithSessionClearBlocking()
                } catch (e: Exception) {
                    AppLogger.error("Hazard", "writeHazardConfigWithSessionClear", e)
                    lastConfigWriteError = e.message
                } finally {
                    isLoading = false
                    _isLoadingState.value = false
                    _loadingProgress.value = LoadingProgress()
                    // Runs in finally on Main, so onFinished is called even after an exception has
                    // been logged.
                    withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
                }
            }
            return
        }
        // This path leaves isLoading alone, and runCatching turns any exception into false.
        scope.launch {
            val ok =
                runCatching {
                    writeHazardConfigLatchOnlyBlocking()
                }.getOrDefault(false)
            withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
        }
    }

    /**
     * Checks the platform rule, writes the config, then rebuilds the latch alert from the
     * refreshed device.
     */
    private suspend fun writeHazardConfigLatchOnlyBlocking(): Boolean {
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = tr(
                "\u0417\u0430\u043f\u0438\u0441\u044c \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 \u0441 \u044d\u0442\u043e\u0439 \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u044b " +
                    "\u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u0430 (\u0438\u043c\u044f \u0441 '#').",
                "Configuration writing from this platform is forbidden (name starts with '#')."
            )
            return false
        }
        return if (writeConfig()) {
            refreshHazardLatchAlert()
            true
        } else {
            false
        }
    }

    /**
     * The order is fixed: OFF first, then an empty MFT, then the host caches are dropped and the
     * now-cleared catalog is reread, and only then are the thresholds written. A writeConfig
     * failure returns false after the sessions have already been cleared.
     */
    private suspend fun writeHazardConfigWithSessionClearBlocking(): Boolean {
        val dev = device ?: return false
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = tr(
                "Запись конфигурации с этой платформы запрещена (имя с '#').",
                "Configuration writing from this platform is forbidden (name starts with '#')."
            )
            return false
        }
        ensureDeviceOffForDataCatalogWrite()

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr(
                "Очистка сессий на приборе…",
                "Clearing sessions on device..."
            )
        )
        clearMftLikeLegacy()
        clearHostMeasurementCaches()
        // Rereads the table that was just written, so the catalog flows show the device's own view
        // of it.
        val sessions = readSessionInfos(dev)
        _sessionInfos.value = sessions
        _sessionsCount.value = sessions.size
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            tr(
                "Пороги нарушений: каталог сессий очищен",
                "Violation thresholds: session catalog cleared"
            ) + " (${dev.name})"
        )

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr(
                "Запись порогов в прибор…",
                "Writing thresholds to device..."
            )
        )
        if (!writeConfig()) return false
        refreshHazardLatchAlert()
        return true
    }

    /**
     * Сброс фиксации «опасности» на приборе.
     *
     * @param onDone вызывается по завершении.
     */
    fun clearHazardLatchOnDevice(onDone: ((Boolean) -> Unit)? = null) {
        // With EXID support, the device and callback go to the two-argument overload in a
        // coroutine; otherwise notifyHazardClearFailed is called on Main.
        val d = device
        if (d != null && d.supportsLegacyHazardExid()) {
            scope.launch {
                clearHazardLatchOnDevice(d, onDone)
            }
        } else {
            scope.launch {
                withContext(Dispatchers.Main) { notifyHazardClearFailed(onDone) }
            }
        }
    }

    /**
     * Prefers the model and serial label recorded by getFullInfoSuspend. Otherwise shows the text
     * after the last '#' (or the whole path when there is none); a tail longer than 32 characters
     * becomes an ellipsis plus its last 31 characters.
     */
    fun usbPathDisplayLabel(path: String): String {
        _usbPathSerialHints.value[path]?.let { return it }
        val tail = path.substringAfterLast('#', path)
        return if (tail.length <= 32) tail else "…" + tail.takeLast(31)
    }

    /**
     * With no current path, the new path is simply set. Choosing the current path returns false
     * and does nothing. Otherwise, monitoring owned by the old path is stopped with OFF and
     * awaited, the history is cleared, and the result of setActiveHidPath is returned.
     */
    suspend fun switchActiveUsbDeviceSuspend(path: String): Boolean {
        val cur = DeviceService.activeHidPath ?: return DeviceService.setActiveHidPath(path)
        if (cur == path) return false
        if (_onlineMonitoringEnabled.value && _onlineMonitoringOwnerHidPath.value == cur) {
            stopOnlineMonitoringSuspend(switchToOff = true, awaitDeviceOff = true)
        }
        clearOnlineHistory()
        return DeviceService.setActiveHidPath(path)
    }

    /**
     * Import failures are only logged, and every flow keeps its previous value. A successful
     * import replaces the offline device, the data and the catalog; a file without session data
     * empties them.
     */
    fun loadEclConfig(file: File) {
        try {
            val result: EclImporter.ImportResult = EclImporter.importAll(file)

            // 1) Устройство из ECL — всегда.
            _offlineDevice.value = result.device
            // Cleared so that reusableSessionChannelsFrom never treats the imported channels as
            // read from a connected unit.
            hostSessionDataDeviceSerial = null

            // 2) Данные сессий из ECL — если есть.
            val importedData = result.data
            if (importedData != null) {
                data = importedData
                _dataFlow.value = importedData
                _sessionInfos.value = importedData.sessions
                _sessionsCount.value = importedData.sessions.size
            } else {
                data = null
                _dataFlow.value = null
                _sessionInfos.value = emptyList()
                _sessionsCount.value = 0
            }
            _offlineEclFileName.value = file.name
            AppLogger.info(
                "EclConfig",
                "loadEclConfig OK: type=${result.device.typeTitle} sn=${result.device.serialNumber} sessions=${importedData?.sessions?.size ?: 0}"
            )
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "loadEclConfig failed: ${file.name}", e)
        }
    }

    /**
     * With no connected device there is nothing to fetch, so the result is true. Otherwise the
     * in-memory data must hold channel data for exactly the catalog's sessions, compared as sets;
     * an empty catalog with empty data also counts. For example, a catalog of 3 and data for 2
     * gives false, so saveEclConfigWhenReady loads everything first.
     */
    fun isFullSessionDataCached(): Boolean {
        if (device == null) return true
        val mem = data ?: return false
        val cat = _sessionInfos.value
        if (cat.isEmpty() && mem.sessions.isEmpty()) return true
        if (!mem.hasData) return false
        if (cat.isEmpty()) return false
        if (mem.sessions.size != cat.size) return false
        return mem.sessions.toSet() == cat.toSet()
    }

    /**
     * An offline save runs synchronously on the caller's thread. With a device attached, all
     * session data is loaded if the cache is incomplete and checked again before writing; onResult
     * is then called from the scope's thread, not from Main.
     */
    fun saveEclConfigWhenReady(file: File, onResult: (Boolean, String) -> Unit) {
        if (device == null && _offlineDevice.value == null) {
            onResult(false, tr("Нет устройства или .ecl для сохранения", "No device or .ecl loaded to save"))
            return
        }
        if (device == null) {
            val ok = saveEclConfig(file)
            onResult(
                ok,
                if (ok) tr("Сохранено", "Saved") + ": ${file.name}" else tr("Ошибка записи файла", "File write error")
            )
            return
        }
        scope.launch {
            try {
                if (!isFullSessionDataCached()) {
                    loadSessionsDataImpl(true, null)
                }
                // The second check catches a load that returned without filling every session, for
                // example after the catalog changed.
                if (!isFullSessionDataCached()) {
                    onResult(
                        false,
                        tr(
                            "Не удалось загрузить данные всех сессий с прибора",
                            "Failed to load all sessions data from device"
                        )
                    )
                    return@launch
                }
                val ok = saveEclConfig(file)
                onResult(
                    ok,
                    if (ok) tr("Сохранено", "Saved") + ": ${file.name}" else tr("Ошибка записи файла", "File write error")
                )
            } catch (e: Exception) {
                AppLogger.error("EclConfig", "saveEclConfigWhenReady failed", e)
                onResult(false, e.message ?: tr("Ошибка", "Error"))
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
            }
        }
    }

    /**
     * Reads the catalog and all session data into a temporary builder, bypassing the caches and
     * the progress flow. An empty catalog or any read error gives null, and dataBuilder is cleared
     * on both success and failure.
     */
    private fun readAllDataSnapshot(dev: Device): DeviceData? = runCatching {
        val sessions = readSessionInfos(dev)
        if (sessions.isEmpty()) return null

        dataBuilder = DeviceData.Builder(
            dev.adjust,
            sessions,
        )
        getDeviceData(sessions)
        dataBuilder?.build().also { dataBuilder = null }
    }.onFailure { err ->
        AppLogger.warn("DeviceData", "readAllDataSnapshot error: $err", err)
        dataBuilder = null
    }.getOrNull()

    /** Сохраняет устройство в файл в формате ECL. */
    fun saveEclConfig(file: File): Boolean {
        // Works from the connected device, or from the imported one when nothing is connected.
        // With hardware attached and no loaded data, a fresh snapshot is read, falling back to the
        // in-memory data if that read fails.
        val dev = device ?: _offlineDevice.value ?: return false
        return try {
            val mem = data
            val snapshot = if (device != null && (mem == null || !mem.hasData)) {
                readAllDataSnapshot(dev) ?: mem
            } else {
                mem
            }
            // The config is serialized with the same wire length writeConfig uses for this type
            // and flags.
            val cfgBytes = dev.config
                .toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))
            val bos = ByteArrayOutputStream()
            val dos = DataOutputStream(bos)
            // File order: header with config, the 256-byte MFT, the calibration block, a
            // little-endian session count, then each session as a little-endian length followed by
            // its raw bytes, then the 8-byte trailer.
            EclLegacyBinary.writeHeader(dos, dev, cfgBytes)
            val sessions = snapshot?.sessions ?: emptyList()
            // The MFT lists at most 21 sessions.
            dos.write(buildMft(sessions))
            EclLegacyBinary.writeCalibrBlockAfterMft(dos, dev)
            writeLE32(dos, sessions.size.toLong())
            sessions.forEach { s ->
                val raw = encodeRawSession(dev, snapshot, s)
                writeLE32(dos, raw.size.toLong())
                dos.write(raw)
            }
            // CRC32 полезной нагрузки и маркер 14121988, оба LE
            val payload = bos.toByteArray()
            // Bitwise reflected CRC-32 with polynomial 0xEDB88320, starting from all ones and
            // inverted at the end, computed over everything written before the trailer.
            var crc = -1
            for (b in payload) {
                var v = (b.toInt() and 0xFF) xor (crc and 0xFF)
                repeat(8) { v = if (v and 1 != 0) (v ushr 1) xor 0xEDB88320.toInt() else v ushr 1 }
                crc = (crc ushr 8) xor v
            }
            crc = crc.inv()
            val trail = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            trail.putInt(crc)
            // The trailer holds the CRC first, then the fixed marker, both little-endian.
            trail.putInt(14121988)
            file.writeBytes(payload + trail.array())
            // Обновляем дисплей на актуальные данные
            if (device != null && snapshot != null && snapshot.hasData) {
                data = snapshot
                _dataFlow.value = snapshot
            }
            AppLogger.info("EclConfig", "saveEclConfig OK: sessions=${sessions.size} file=${file.name}")
            true
        } catch (e: Exception) {
            AppLogger.error("EclConfig", "saveEclConfig error", e)
            false
        }
    }

    /** Закрывает ECL-файл: сбрасывает offlineDevice и имя файла. */
    fun clearOfflineDevice() {
        // Leaves data and the catalog in place; didConnectDevice clears those separately.
        _offlineDevice.value = null
        _offlineEclFileName.value = null
    }

    /**
     * Disconnect errors are logged and ignored, so the path state and the device state are still
     * reset.
     */
    fun stop() {
        runCatching { transport.disconnect() }.onFailure { AppLogger.warn("USB", "transport.disconnect in stop", it) }
        clearAndroidUsbPathState()
        resetDevice()
    }

    /**
     * Reconnects and replays the connect sequence; a failure at any step stops the rest of the
     * chain and is only logged.
     */
    fun resetTransport() {
        runCatching {
            transport.disconnect()
            clearAndroidUsbPathState()
            transport.connect()
            publishAndroidUsbPathState()
            didConnectDevice()
            getFullInfo()
        }.onFailure { AppLogger.warn("USB", "resetTransport failed", it) }
    }

    /**
     * Android has one fixed path; desktop paths come from usbHidPathsChanged instead.
     */
    private fun publishAndroidUsbPathState() {
        if (getCurrentPlatform() != Platform.ANDROID) return
        _usbHidPaths.value = listOf(ANDROID_USB_ACTIVE_PATH)
        _activeUsbHidPath.value = ANDROID_USB_ACTIVE_PATH
    }

    private fun clearAndroidUsbPathState() {
        if (getCurrentPlatform() != Platform.ANDROID) return
        _usbHidPaths.value = emptyList()
        _activeUsbHidPath.value = null
    }

    fun resetDevice() {
        // Monitoring is stopped before its lifecycle job is cancelled: here and now, since a
        // launched stop would be cancelled on the next line before it ran.
        runBlocking { stopOnlineMonitoringSuspend(switchToOff = false) }
        onlineLifecycleJob?.cancel()
        onlineLifecycleJob = null
        lastOnlineStopRequestedOff = false
        clearOnlineHistory()
        // Setting device to null publishes to connectedDevice and makes later device-guarded calls
        // return early.
        device = null
        _lastMeasure.value = null
        _deviceTime.value = null
        _sessionsCount.value = 0
        _sessionInfos.value = emptyList()
        _dataFlow.value = null
        _loadingProgress.value = LoadingProgress()
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _pendingLegacyNonOffDecision.value = null
        legacyNonOffUserChoseKeepSessions = false
        _chartViolationThresholds.value = emptyList()
    }

    /**
     * Makes up to three TIME_GET tries. The first parsable reply publishes the time, resets the
     * failure streak and ends the coroutine. A reply that parses to null does not cause a pause;
     * only a thrown exchange error does. After three misses, the streak decides whether to reset
     * DeviceService, wait 900 ms and try once more.
     */
    fun getDeviceTime(force: Boolean = false) {
        val dev = device ?: return
        // Без force не читаем время во время нормализации и тихого режима HID.
        if (!force && (legacyNormalizeInProgress || optionalHidReadsQuietActive())) return
        scope.launch(Dispatchers.Default) {
            try {
                val maxAttempts = 3
                var attempt = 0
                while (attempt < maxAttempts) {
                    val result = runCatching {
                        val resp = perform(makeReport(UsbCommands.TIME_GET))
                        val parsed = parseTimeGetInstantOrNull(resp)
                        if (parsed != null) {
                            _deviceTime.value = parsed
                            resetTimeGetFailureStreak()
                            return@launch
                        }
                    }
                    // Пауза перед повтором только после ошибки обмена
                    if (result.isFailure && attempt < maxAttempts - 1) {
                        // The backoff grows by 160 ms: 180 ms after the first failed try, 340 ms
                        // after the second, none after the third.
                        delay(180L + attempt * 160L)
                    }
                    attempt++
                }
                if (markTimeGetFailureAndNeedSelfHeal(force)) {
                    AppLogger.warn("DeviceTime", "auto-heal HID after repeated TIME_GET failures")
                    DeviceService.reset()
                    delay(900L)
                    runCatching {
                        val resp = perform(makeReport(UsbCommands.TIME_GET))
                        parseTimeGetInstantOrNull(resp)?.let {
                            _deviceTime.value = it
                            resetTimeGetFailureStreak()
                        }
                    }.onFailure { AppLogger.warn("DeviceTime", "auto-heal retry failed", it) }
                }
            } catch (e: Exception) {
                AppLogger.warn("DeviceTime", "getDeviceTime error", e)
            }
        }
    }

    /**
     * Sends the host clock, truncated to whole seconds and converted to the device epoch, as a
     * 32-bit little-endian value. The clock is then reread with force, so the quiet window cannot
     * block the check. On Windows the report is the command, a zero and four time bytes; elsewhere
     * it is the command and four bytes.
     */
    fun setDeviceTime() {
        scope.launch(Dispatchers.Default) {
            try {
                val epochSeconds = System.currentTimeMillis() / 1000L
                val now = Instant.ofEpochSecond(epochSeconds)
                val deviceEpoch = instantToDeviceEpochSeconds(now)
                val report = mutableListOf<Byte>(UsbCommands.TIME_SET.value)
                // Windows: after the command byte goes an extra zero byte.
                if (getCurrentPlatform() == Platform.WINDOWS) report.add(0)
                val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                // toInt keeps the low 32 bits of the converted epoch.
                bb.putInt(deviceEpoch.toInt())
                report.addAll(bb.array().toList())
                perform(report)
                AppLogger.info("DeviceTime", "setDeviceTime OK epoch=$deviceEpoch")
                getDeviceTime(force = true)
            } catch (e: Exception) {
                AppLogger.warn("DeviceTime", "setDeviceTime error", e)
            }
        }
    }

    /**
     * Очистить сеансы на устройстве:
     * OFF → MFT → erase → сброс полного состояния → getFullInfo.
     */
    fun clearDeviceSessions() {
        // Fire-and-forget wrapper; the Boolean result is discarded.
        device ?: return
        scope.launch(Dispatchers.Default) {
            clearDeviceSessionsBlocking()
        }
    }

    /**
     * OFF is reached before the MFT write, the MFT is emptied before the data area is erased, and
     * host caches are dropped before getFullInfoSuspend rereads everything. No device, or any
     * exception, gives false and leaves the remaining steps undone.
     */
    suspend fun clearDeviceSessionsBlocking(): Boolean {
        return withContext(Dispatchers.Default) {
            val dev = device ?: return@withContext false
            try {
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(true, tr("Очистка: проверка статуса…", "Erase: checking status..."))

                // 1) OFF
                val status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                // Unlike ensureDeviceOffForDataCatalogWrite, this path does not update dev.status;
                // getFullInfoSuspend reads it again later.
                if (status != DeviceStatus.OFF) {
                    _loadingProgress.value =
                        LoadingProgress(true, tr("Очистка: переводим прибор в OFF…", "Erase: switching device to OFF..."))
                    perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
                    delay(500)
                }

                // 2) MFT clear
                _loadingProgress.value = LoadingProgress(true, tr("Очистка: очищаем MFT…", "Erase: clearing MFT..."))
                clearMftLikeLegacy()

                // 3) erase flash
                _loadingProgress.value = LoadingProgress(true, tr("Очистка: стираем область данных…", "Erase: erasing data area..."))
                eraseFlashLikeLegacy()

                // 4) полный чистый refresh состояния
                _loadingProgress.value = LoadingProgress(true, tr("Очистка: обновляем данные…", "Erase: refreshing data..."))
                data = null
                _dataFlow.value = null
                _sessionsCount.value = 0
                _sessionInfos.value = emptyList()
                dataBuilder = null
                dataCacheBySelection.clear()
                hostSessionDataDeviceSerial = null
                _lastMeasure.value = null

                // If the device did not actually reach OFF, this raises the non-OFF prompt instead
                // of loading sessions.
                getFullInfoSuspend()
                AuditLogger.log(AuditAction.SETTINGS_CHANGE, tr("Очистка памяти прибора", "Device memory erase") + ": " + dev.name)
                true
            } catch (e: Exception) {
                AppLogger.warn("Sessions", "clearDeviceSessions error", e)
                false
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
            }
        }
    }

    /**
     * Same report as setDeviceTime, but sent inline with no retry or reread, for the save
     * sequences; exceptions propagate to the caller.
     */
    private fun setDeviceTimeBlocking() {
        val epochSeconds = System.currentTimeMillis() / 1000L
        val instant = Instant.ofEpochSecond(epochSeconds)
        val deviceEpoch = instantToDeviceEpochSeconds(instant)
        val report = mutableListOf(UsbCommands.TIME_SET.value)
        if (currentPlatform == Platform.WINDOWS) report.add(0)
        val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(deviceEpoch.toInt())
        }
        report.addAll(bb.array().toList())
        perform(report)
    }

    /**
     * Exceptions propagate; both callers pause afterwards before they talk to the device again.
     */
    private fun resetDeviceHidBlocking() {
        perform(makeReport(UsbCommands.RESET_DEVICE))
    }

    /**
     * Повторяет legacy-цепочку сохранения настроек:
     * OFF → маскируем флаги опасности (если поддерживаются) и сбрасываем время разряда батареи →
     * MFT → erase → writeConfig → time → RESET_DEVICE → чтение статуса.
     */
    private suspend fun normalizeDeviceLegacySaveFlowBlocking() {
        // The config is edited in memory before writeConfig sends it. A writeConfig failure stops
        // the sequence after the sessions are already erased and puts the error into the progress
        // flow.
        val dev = device ?: return
        val status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        if (status != DeviceStatus.OFF) {
            _loadingProgress.value = LoadingProgress(
                true,
                tr("Инициализация: переводим прибор в OFF…", "Initialization: switching device to OFF...")
            )
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500)
            dev.updateStatus(DeviceStatus.OFF)
        }
        if (dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            // Keeps bits 0 and 1 of hazardFlags; for example, 0x0F becomes 0x03.
            dev.config.hazardFlags = dev.config.hazardFlags and 0x03
        }
        dev.config.timeBatteryDeath = Instant.ofEpochSecond(0)
        _loadingProgress.value = LoadingProgress(
            true,
            tr("Инициализация: очищаем MFT…", "Initialization: clearing MFT...")
        )
        clearMftLikeLegacy()
        _loadingProgress.value = LoadingProgress(
            true,
            tr("Инициализация: стираем область данных…", "Initialization: erasing data area...")
        )
        eraseFlashLikeLegacy()
        // Host caches are dropped once the device's sessions are gone, so nothing stale is shown
        // or reused.
        data = null
        _dataFlow.value = null
        _sessionsCount.value = 0
        _sessionInfos.value = emptyList()
        dataBuilder = null
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
        _loadingProgress.value = LoadingProgress(
            true,
            tr("Инициализация: записываем конфигурацию…", "Initialization: writing configuration...")
        )
        val writeOk = writeConfig()
        if (!writeOk) {
            AppLogger.warn("LegacySave", "normalizeDeviceLegacySaveFlow: writeConfig failed: $lastConfigWriteError")
            _loadingProgress.value = LoadingProgress(
                false,
                lastConfigWriteError ?: tr("Запись конфигурации не удалась", "Configuration write failed")
            )
            return
        }
        _loadingProgress.value = LoadingProgress(
            true,
            tr("Инициализация: синхронизируем время…", "Initialization: syncing time...")
        )
        setDeviceTimeBlocking()
        _loadingProgress.value = LoadingProgress(
            true,
            tr("Инициализация: reset прибора…", "Initialization: resetting device...")
        )
        resetDeviceHidBlocking()
        delay(200)
        // The status read after the reset is stored on the same Device object that was captured at
        // the start.
        val newStatus = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        dev.updateStatus(newStatus)
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            tr(
                "Legacy reset flow: нормализация памяти/статуса",
                "Legacy reset flow: memory/status normalization"
            ) + ": " + dev.name
        )
    }

    /**
     * A second call while one is running, or a call with no device, reports false on Main. The
     * in-progress flag is set before the first device command, so disconnects caused by the reset
     * are ignored, and it is cleared in finally after the catalog reload.
     */
    fun legacyNormalizeDeviceLikeSave(onFinished: ((Boolean) -> Unit)? = null) {
        if (legacyNormalizeInProgress) {
            scope.launch {
                withContext(Dispatchers.Main) {
                    onFinished?.invoke(false)
                }
            }
            return
        }
        if (device == null) {
            scope.launch {
                withContext(Dispatchers.Main) { onFinished?.invoke(false) }
            }
            return
        }
        scope.launch(Dispatchers.Default) {
            var ok = false
            try {
                legacyNormalizeInProgress = true
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(
                    isLoading = true,
                    message = tr("Инициализация прибора…", "Device initialization...")
                )
                normalizeDeviceLegacySaveFlowBlocking()
                // Loads only the catalog, which normalization has just emptied on the device.
                loadSessionsDataImpl(false, null)
                ok = true
            } catch (e: Exception) {
                AppLogger.error("LegacySave", "legacyNormalizeDeviceLikeSave error", e)
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
                legacyNormalizeInProgress = false
            }
            withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
        }
    }

    /**
     * onFinished: (ok, errorUserMessage); при ok=true сообщение null.
     * Защита от concurrent вызовов.
     */
    fun legacyMainFormSaveMrYes(
        onFinished: ((Boolean, String?) -> Unit)? = null
    ) {
        // Refuses when a normalize or mrYes run is active or no device is selected; each refusal
        // is logged and reported on Main with its message.
        if (legacyNormalizeInProgress) {
            val msg = tr(
                "Уже выполняется другая операция (legacy-нормализация или повторный запуск).",
                "Another operation is already running (legacy normalization or repeated launch)."
            )
            legacyMrYesLog(msg)
            scope.launch { withContext(Dispatchers.Main) { onFinished?.invoke(false, msg) } }
            return
        }
        if (device == null) {
            val msg = tr("Прибор не выбран (device == null).", "Device is not selected (device == null).")
            legacyMrYesLog(msg)
            scope.launch { withContext(Dispatchers.Main) { onFinished?.invoke(false, msg) } }
            return
        }
        scope.launch(Dispatchers.Default) {
            var failure: String? = null
            try {
                legacyNormalizeInProgress = true
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(
                    isLoading = true,
                    message = tr("Сохранение прибора…", "Saving device...")
                )
                legacyMrYesLog(tr("старт цепочки mrYes", "mrYes flow started"))
                // Expected failures come back as a message and unexpected ones as an exception;
                // either way failure ends up non-null.
                failure = legacyMainFormSaveMrYesFlowBlocking()
                if (failure != null) {
                    legacyMrYesLog(tr("ошибка", "error") + ": " + failure)
                } else {
                    legacyMrYesLog(tr("цепочка завершена успешно", "flow completed successfully"))
                }
            } catch (e: Exception) {
                failure = e.message?.ifBlank { e.toString() } ?: e.toString()
                legacyMrYesLog(tr("исключение", "exception") + ": " + failure)
                AppLogger.error("LegacyMrYes", "legacyNormalizeDeviceLikeSave", e)
                // Логирование изменения настроек
                AuditLogger.log(
                    AuditAction.SETTINGS_CHANGE,
                    "Legacy mrYes: ${tr("исключение", "exception")} - ${failure}"
                )
            } finally {
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
                legacyNormalizeInProgress = false
                // After a failure with a device still present,
                // legacyMainFormSaveMrYesDelayedFullInfo runs in a child coroutine; the callback
                // below does not wait for it.
                if (failure != null && device != null) {
                    launch { legacyMainFormSaveMrYesDelayedFullInfo() }
                }
            }
            withContext(Dispatchers.Main) {
                onFinished?.invoke(failure == null, failure)
            }
        }
    }

    private fun legacyMrYesLog(msg: String) {
        AppLogger.info("LegacyMrYes", msg)
    }

    /**
     * True only for hazard-capable devices of the five listed types; the mrYes flow uses it to
     * decide whether to mask hazardFlags.
     */
    private fun Device.legacyMrYesClearsHazardLikeCpp(): Boolean {
        if (!flags.supportHazard) return false
        return when (type) {
            DeviceType.ECLERK_M_T,
            DeviceType.ECLERK_M_RHT,
            DeviceType.ECLERK_M_2PT,
            DeviceType.ECLERK_M_P,
            DeviceType.ECLERK_M_WS -> true
            else -> false
        }
    }

    /**
     * Returns the first status read that does not throw. Failures are logged on every 8th try and
     * on the last, and each is followed by pauseMs. For example, 40 tries log at tries 8, 16, 24,
     * 32 and 40; if all fail, about 20 s of pauses pass before the last exception is thrown.
     */
    private suspend fun legacyMrYesPollGetStatusLoop(
        label: String,
        attempts: Int,
        pauseMs: Long
    ): DeviceStatus {
        var last: Exception = IllegalStateException("GET_STATUS")
        repeat(attempts) { attempt ->
            try {
                val st = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                legacyMrYesLog("$label GET_STATUS ok (${attempt + 1}/$attempts)")
                return st
            } catch (e: Exception) {
                last = e
                if (attempt % 8 == 7 || attempt == attempts - 1) {
                    legacyMrYesLog("$label GET_STATUS ${attempt + 1}/$attempts: ${e.message}")
                }
                delay(pauseMs)
            }
        }
        throw last
    }

    /**
     * Ждём стабильного соединения после ресета: до **~20 с** редких [GET_STATUS][UsbCommands.GET_STATUS],
     * при неуспехе — **~3.5 с** паузы, попытка обновить снимок в сервисе ([getFullInfoSuspend]) и ещё
     * серия [GET_STATUS][UsbCommands.GET_STATUS]. Если и она не удалась, но [getFullInfoSuspend] прошёл,
     * возвращаем [Device.status]; иначе бросаем ошибку первой серии опросов.
     */
    private suspend fun legacyMrYesAwaitStableConnectionPostReset(label: String): DeviceStatus {
        var last: Exception = IllegalStateException("GET_STATUS")
        try {
            // First series: 40 tries, 500 ms apart.
            return legacyMrYesPollGetStatusLoop(label, attempts = 40, pauseMs = 500L)
        } catch (e: Exception) {
            last = e
            legacyMrYesLog("$label USB slow: pause + getFullInfoSuspend")
        }
        delay(3500L)
        // An error here is only recorded; the second series runs regardless.
        val fullInfoOk = runCatching { getFullInfoSuspend() }
            .onFailure { e -> legacyMrYesLog("$label getFullInfoSuspend: $e") }
            .isSuccess
        try {
            // Second series: 28 tries, 700 ms apart, about 19.6 s in total.
            return legacyMrYesPollGetStatusLoop(
                "$label-p2",
                attempts = 28,
                pauseMs = 700L
            )
        } catch (_: Exception) {
        }
        if (fullInfoOk) {
            device?.status?.let { st ->
                legacyMrYesLog("$label use device.status=$st after successful getFullInfo")
                return st
            }
        }
        throw last
    }

    /**
     * Legacy mrYes: сохранение профиля, очистка MFT, запись конфигурации, установка времени,
     * сброс прибора, загрузка каталога сессий и перевод в OFF.
     * Возвращает текст ошибки или null при успехе.
     */
    private suspend fun legacyMainFormSaveMrYesFlowBlocking(): String? {
        val dev = device ?: return tr(
            "Прибор не подключён (device == null).",
            "Device is not connected (device == null).",
        )
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = tr(
                "Запись конфигурации с этой платформы запрещена (имя с '#').",
                "Configuration writing from this platform is forbidden (name starts with '#').",
            )
            legacyMrYesLog(requireNotNull(lastConfigWriteError))
            AuditLogger.log(AuditAction.SETTINGS_CHANGE, "Legacy mrYes: $lastConfigWriteError")
            return lastConfigWriteError
        }

        run {
            legacyMrYesLog(tr("LastConfigStore.save (аналог saveProfile), прибор=", "LastConfigStore.save (saveProfile analog), device=") + dev.name)
            // Stores the name, the low 16 bits of the period, the record type, the start type and
            // the blinking flag in LastConfigStore before any device command is sent.
            LastConfigStore.save(
                name = dev.config.name,
                interval = dev.config.period and 0xFFFF,
                bandwidth = dev.config.recordType,
                misc = dev.config.startType,
                startFlags = dev.config.isBlinking,
            )
        }

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: проверка статуса…", "Save: checking status..."),
        )
        legacyMrYesLog("GET_STATUS…")
        // A var because it is reassigned to the post-reset reading below.
        var status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        legacyMrYesLog(tr("статус до цикла", "status before flow") + ": $status")
        if (status != DeviceStatus.OFF) {
            _loadingProgress.value = LoadingProgress(
                isLoading = true,
                message = tr("Сохранение: OFF…", "Save: switching to OFF..."),
            )
            legacyMrYesLog(tr("SET_STATUS OFF, задержка 500 ms", "SET_STATUS OFF, delay 500 ms"))
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500L)
            dev.updateStatus(DeviceStatus.OFF)
        }

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: очистка MFT…", "Save: clearing MFT..."),
        )
        legacyMrYesLog(tr("clearMftLikeLegacy (EraseData без EraseFlash)", "clearMftLikeLegacy (EraseData without EraseFlash)"))
        // Only the MFT is cleared here; unlike normalize, this flow does not erase the data area.
        clearMftLikeLegacy()
        legacyMrYesLog(tr("readSessionInfos после очистки MFT", "readSessionInfos after MFT clear"))
        val sessions = readSessionInfos(dev)
        legacyMrYesLog(tr("сессий в каталоге", "sessions in catalog") + ": ${sessions.size}")
        _sessionInfos.value = sessions
        _sessionsCount.value = sessions.size
        data = null
        _dataFlow.value = null
        dataBuilder = null
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
        // Masking applies only when all three checks pass; other devices keep their hazard bits.
        if (dev.legacyMrYesClearsHazardLikeCpp() && dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            // Сбрасываем защёлки T/RHT/2PT/P, оставляя только два младших бита.
            dev.config.hazardFlags = dev.config.hazardFlags and 3
            legacyMrYesLog("hazard latch cleared (legacy T/RHT/2PT/P)")
        }
        // Cleared in memory so writeConfig sends it to the device.
        dev.config.timeBatteryDeath = Instant.EPOCH
        legacyMrYesLog(tr("BatDeath/timeBatteryDeath сброшены", "BatDeath/timeBatteryDeath reset"))

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: запись конфигурации…", "Save: writing configuration..."),
        )
        legacyMrYesLog("writeConfig…")
        if (!writeConfig()) {
            val err = lastConfigWriteError
                ?: tr("writeConfig вернул false без текста ошибки", "writeConfig returned false without error text")
            legacyMrYesLog("writeConfig FAILED: $err")
            AuditLogger.log(
                AuditAction.SETTINGS_CHANGE,
                "Legacy mrYes: " + tr("запись конфигурации", "configuration write") + " - $err",
            )
            return err
        }
        legacyMrYesLog("writeConfig OK")
        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: время…", "Save: syncing time..."),
        )
        legacyMrYesLog(tr("TIME_SET (ПК)", "TIME_SET (PC)"))
        setDeviceTimeBlocking()

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: сброс прибора…", "Save: device reset..."),
        )
        legacyMrYesLog("RESET_DEVICE (HID)")
        // Глушим необязательные HID-чтения на время сброса и переподключения.
        extendOptionalHidReadsQuiet(120_000L)
        resetDeviceHidBlocking()
        legacyMrYesLog(tr("пауза после RESET (переподключение USB)", "pause after RESET (USB reconnect)"))
        delay(1_200L)
        // device is read again because a reconnect can replace or clear it; after this point only
        // afterReset and finalDev are used.
        val afterReset = device
        if (afterReset == null) {
            val s = tr(
                "После RESET объект прибора потерян (device == null) — проверьте USB.",
                "After RESET device object is lost (device == null) — check USB.",
            )
            legacyMrYesLog(s)
            return s
        }

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: ожидание ответа после сброса…", "Save: waiting for response after reset..."),
        )
        legacyMrYesLog(tr("GET_STATUS после RESET (расширенное ожидание)", "GET_STATUS after RESET (extended wait)"))
        // Throws if neither poll series nor the full-info fallback yields a status, which ends the
        // flow with that exception.
        status = legacyMrYesAwaitStableConnectionPostReset("AFTER_RESET")
        legacyMrYesLog(tr("статус после RESET", "status after RESET") + ": $status")
        afterReset.updateStatus(status)
        // Загружаем только каталог сессий; при ошибке — один повтор после задержки.
        legacyMrYesLog(tr("loadSessionsDataImpl (только каталог)", "loadSessionsDataImpl (catalog only)"))
        try {
            // A second failure propagates out of the flow.
            loadSessionsDataImpl(
                withData = false,
                selectedSessionIndexes = null,
            )
        } catch (e: Throwable) {
            legacyMrYesLog(
                tr("loadSessionsDataImpl после RESET", "loadSessionsDataImpl after RESET") + ": $e, " +
                    tr("повтор через задержку", "retry after delay"),
            )
            delay(600L)
            loadSessionsDataImpl(
                withData = false,
                selectedSessionIndexes = null,
            )
        }

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: перевод в OFF…", "Save: switching to OFF..."),
        )
        // SET_STATUS OFF шлём после сброса.
        legacyMrYesLog("POST_RESET_SET_OFF")
        // A failure of the post-reset OFF is only logged and does not fail the save.
        try {
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500L)
            val post = legacyMrYesAwaitStableConnectionPostReset("POST_OFF")
            legacyMrYesLog("POST_RESET_GET_STATUS=$post")
            afterReset.updateStatus(post)
        } catch (e: Throwable) {
            legacyMrYesLog("POST_RESET_SET_OFF failed: ${e.message}")
        }

        val finalDev = device ?: afterReset
        // После mrYes на время глушим периодические HID-опросы и авто-нормализацию.
        extendOptionalHidReadsQuiet(90_000L)
        legacyMrYesLog("extend HID quiet 90s post mrYes (TIME_GET vs USB)")
        suppressLegacyAutoNormalize(45_000L)
        legacyMrYesLog("suppress legacy auto-normalize 45s (avoid RESET_DATA after mrYes)")
        try {
            legacyMrYesLog(tr("post mrYes getFullInfoSuspend (сверка модели с шиной)", "post mrYes getFullInfoSuspend (model verification on bus)"))
            // Errors are logged; the flow still returns null (success).
            getFullInfoSuspend()
        } catch (e: Throwable) {
            legacyMrYesLog("post mrYes getFullInfoSuspend: $e")
        }
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            "Legacy Main.cpp mrYes: MFT+WriteConf+SetTime+Reset+OFF: ${finalDev.name}",
        )
        return null
    }

    /**
     * Запрашивает последнее измерение у трубки в фоне и обновляет [_lastMeasure].
     */
    fun refreshLastMeasure() {
        // Parses with the device captured at call time. Errors are only logged and leave the
        // previous measurement in place.
        val dev = device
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
        // A cached ON status is trusted without asking the device. Otherwise two SET_STATUS
        // variants (offset 3 count 2, then offset 2 count 3) alternate for four tries, with a
        // status reread 300 ms after each. Any exception ends the attempt with false.
        val dev = device ?: return false
        if (dev.status == DeviceStatus.ON) return true
        return try {
            val statusReports = listOf(
                makeReport(UsbCommands.SET_STATUS, 2, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 2)
            )
            repeat(4) { attempt ->
                perform(statusReports[attempt % statusReports.size])
                delay(300)
                val statusData = perform(makeReport(UsbCommands.GET_STATUS))
                val status = Device.Builder.parseDeviceStatus(statusData)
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
        // Same pattern as ensureOnlineStatusOn, with the variants offset 3 count 1 and offset 1
        // count 3 and a wait for OFF.
        val dev = device ?: return false
        if (dev.status == DeviceStatus.OFF) return true
        return try {
            val statusReports = listOf(
                makeReport(UsbCommands.SET_STATUS, 1, 3),
                makeReport(UsbCommands.SET_STATUS, 3, 1)
            )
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

    /**
     * Only leaving ON for OFF or WAIT asks for confirmation; for example, WAIT to OFF or ON to ON
     * does not.
     */
    fun deviceStatusChangeNeedsRecordingConfirm(
        from: DeviceStatus,
        to: DeviceStatus,
    ): Boolean =
        from == DeviceStatus.ON && (to == DeviceStatus.OFF || to == DeviceStatus.WAIT)

    /**
     * Смена онлайн-статуса трубки; после успешного OFF/WAIT синхронизирует онлайн-сессию.
     */
    suspend fun applyDeviceStatusChange(target: DeviceStatus): Boolean {
        // Any status other than these three returns false without sending a command.
        val ok = when (target) {
            DeviceStatus.ON -> ensureOnlineStatusOn()
            DeviceStatus.OFF -> ensureOnlineStatusOff()
            DeviceStatus.WAIT -> ensureOnlineStatusWait()
            else -> return false
        }
        // Only a confirmed OFF or WAIT triggers the session resync.
        if (ok && (target == DeviceStatus.OFF || target == DeviceStatus.WAIT)) {
            syncOnlineAfterDeviceRecordingStopped()
        }
        return ok
    }

    /**
     * После записи сессии с устройства: сброс паузы, очистка кэша и повторная загрузка списка сессий
     * после короткой паузы.
     */
    private suspend fun syncOnlineAfterDeviceRecordingStopped() {
        // Skipped while monitoring runs on the active device. Also skipped unless the UI was
        // paused with the device ON, or an unsaved, non-empty buffer exists; an empty buffer with
        // no pause gives nothing to sync.
        if (isOnlineMonitoringActiveForActiveDevice()) return
        if (!onlineUiPausedWithDeviceOn && (onlineLastStopSavedToDevice || _onlineHistory.value.isEmpty())) return

        onlineUiPausedWithDeviceOn = false
        _onlineUiPaused.value = false

        if (_onlineHistory.value.isNotEmpty()) {
            // A non-empty buffer now counts as stored on the device, which moves the phase to
            // StoppedSaved.
            onlineLastStopSavedToDevice = true
        }

        recomputeOnlineMonitoringPhase()

        _sessionInfos.value = emptyList()
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null

        // Pause before the MFT is reread after the status change.
        delay(650L)
        try {
            loadSessionsDataImpl(withData = false, selectedSessionIndexes = null, forceRefresh = true)
        } catch (e: Throwable) {
            AppLogger.error("SessionLoad", "syncOnlineAfterDeviceRecordingStopped", e)
        }
    }

    /** Переводит устройство в [DeviceStatus.WAIT]; true, если статус подтверждён. */
    suspend fun ensureOnlineStatusWait(): Boolean {
        // Only one report variant exists here, so all four tries send offset 3 count 3, each
        // followed by a status reread after 300 ms.
        val dev = device ?: return false
        if (dev.status === DeviceStatus.WAIT) return true
        return runCatching {
            val statuses = listOf(
                makeReport(UsbCommands.SET_STATUS, 3, 3)
            )
            for (attempt in 0 until 4) {
                perform(statuses[attempt % statuses.size])
                delay(300L)
                val state = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                dev.updateStatus(state)
                if (state === DeviceStatus.WAIT) return@runCatching true
            }
            false
        }.getOrElse { e ->
            AppLogger.warn("Online", "ensureOnlineStatusWait error", e)
            false
        }
    }

    /**
     * For example, 0 becomes 1 and 90 becomes 60.
     */
    fun setOnlinePollInterval(seconds: Int) {
        _onlinePollIntervalSec.value = seconds.coerceIn(1, 60)
    }

    /**
     * Also clears the paused and saved flags, since they describe the buffer; the recomputed phase
     * is Idle unless monitoring is active.
     */
    fun clearOnlineHistory() {
        _onlineHistory.value = emptyList()
        onlineUiPausedWithDeviceOn = false
        onlineLastStopSavedToDevice = false
        _onlineUiPaused.value = false
        recomputeOnlineMonitoringPhase()
    }

    /**
     * Compares the owner with DeviceService.activeHidPath directly, whereas the public flow
     * matches through the serial on Android.
     */
    private fun isOnlineMonitoringActiveForActiveDevice(): Boolean {
        val enabled = _onlineMonitoringEnabled.value
        val owner = _onlineMonitoringOwnerHidPath.value
        val active = DeviceService.activeHidPath
        return enabled &&
            owner != null &&
            owner == active
    }

    /**
     * The first matching rule wins: active monitoring, then a pause with the device still ON, then
     * a buffer saved to the device, then an unsaved buffer, else Idle. For example, a paused
     * session whose device is no longer ON falls through to the buffer rules.
     */
    private fun recomputeOnlineMonitoringPhase() {
        val active = isOnlineMonitoringActiveForActiveDevice()
        val hasBuffer = _onlineHistory.value.isNotEmpty()
        val devStatus = device?.status
        _onlineMonitoringPhase.value = when {
            active -> OnlineMonitoringPhase.Active
            onlineUiPausedWithDeviceOn && devStatus === DeviceStatus.ON ->
                OnlineMonitoringPhase.PausedOpenSession

            hasBuffer && onlineLastStopSavedToDevice -> OnlineMonitoringPhase.StoppedSaved
            hasBuffer -> OnlineMonitoringPhase.StoppedWithBuffer
            else -> OnlineMonitoringPhase.Idle
        }
    }

    /**
     * True when the device is ON and this host is not polling it.
     */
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
        if (_onlineMonitoringPhase.value === OnlineMonitoringPhase.PausedOpenSession) return true
        if (device?.status !== DeviceStatus.ON) return false
        if (isOnlineMonitoringActiveForActiveDevice()) return false
        if (_onlineHistory.value.isEmpty()) return false
        return true
    }

    /**
     * Waits for any pending stop, then sets the poll interval from the device period. It then
     * either resumes a UI pause without touching the device or the history, or clears the history,
     * makes sure the device is ON and claims ownership for the active path.
     */
    suspend fun startOnlineMonitoring(intervalSec: Int = _onlinePollIntervalSec.value): OnlineMonitoringStartResult {
        onlineLifecycleJob?.join()
        // Low 16 bits are the period in seconds; bit 16 is a flag.
        val deviceConfigPeriod = (device?.config?.period ?: 0) and 0xFFFF
        val normalizedConfigPeriod = deviceConfigPeriod.coerceAtLeast(0)
        // Poll at half the device period (at least every second); without a period use the requested interval.
        val effectiveIntervalSec = when {
            // For example, period 10 polls every 5 s, period 3 every 1 s, period 1 every 1 s, and
            // period 0 uses intervalSec; setOnlinePollInterval then clamps the value, so period
            // 200 gives 60.
            normalizedConfigPeriod >= 2 -> (normalizedConfigPeriod / 2).coerceAtLeast(1)
            normalizedConfigPeriod == 1 -> 1
            else -> intervalSec
        }
        setOnlinePollInterval(effectiveIntervalSec)
        val activePath = DeviceService.activeHidPath
        if (activePath == null) {
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        // A resume needs monitoring off, the UI paused, the device still reporting ON, and points
        // to continue from.
        val resumeAfterUiPause =
            !_onlineMonitoringEnabled.value &&
            onlineUiPausedWithDeviceOn &&
            device?.status == DeviceStatus.ON &&
            _onlineHistory.value.isNotEmpty()
        if (!_onlineMonitoringEnabled.value) {
            if (!resumeAfterUiPause) {
                clearOnlineHistory()
                device?.let { dev ->
                    try {
                        // The live status replaces the cached one, so ensureOnlineStatusOn below
                        // decides on fresh data; a read failure is logged and the start continues.
                        val raw = perform(makeReport(UsbCommands.GET_STATUS))
                        val liveStatus = Device.Builder.parseDeviceStatus(raw)
                        dev.updateStatus(liveStatus)
                        // A stop that asked for OFF but left the device ON is retried before a new
                        // session, so the old recording is closed first.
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
        // Already enabled: only the same owner may restart the loop, and any other path gets
        // ConflictingOwner.
        if (_onlineMonitoringEnabled.value) {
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
        // A resumed pause skips the ON command because the device is still ON.
        val ok = if (resumeAfterUiPause) true else ensureOnlineStatusOn()
        if (!ok) {
            return OnlineMonitoringStartResult.CouldNotEnableOn
        }
        // The owner is set before enabled, so the loop's first owner check sees the right path.
        _onlineMonitoringOwnerHidPath.value = activePath
        _onlineMonitoringEnabled.value = true
        launchOnlinePollingLoop()
        refreshLastMeasure()
        recomputeOnlineMonitoringPhase()
        return OnlineMonitoringStartResult.Success
    }

    /**
     * Stores the job so that a following start joins it; a second call replaces the stored job
     * without cancelling the first.
     */
    fun stopOnlineMonitoring(
        switchToOff: Boolean = true,
        awaitDeviceOff: Boolean = false,
    ) {
        onlineLifecycleJob = scope.launch(Dispatchers.Default) {
            stopOnlineMonitoringSuspend(
                switchToOff = switchToOff,
                awaitDeviceOff = awaitDeviceOff,
            )
        }
    }

    /**
     * The monitoring flags and the loop are cleared first. switchToOff=false only pauses the UI
     * and leaves the device and catalog alone. With OFF, the buffer is marked saved, the catalog
     * cache is dropped, the device is switched OFF, and after 650 ms the catalog is reread; an OFF
     * failure is logged and the reread still happens.
     */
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
        if (!ensureOnlineStatusOff()) {
            AppLogger.warn("Online", "stopOnlineMonitoring: failed to switch device OFF")
        }
        // Пауза перед перечитыванием данных сессий.
        delay(650L)
        runCatching { loadSessionsDataImpl(withData = false, selectedSessionIndexes = null, forceRefresh = true) }
            .onFailure { AppLogger.error("SessionLoad", "stopOnlineMonitoring loadSessionsDataImpl", it) }
    }

    /**
     * Each round reads the last measurement, appends it to the history, then sleeps for an
     * interval read fresh every time, so changes apply on the next round. The loop ends when
     * monitoring is disabled, the job is cancelled or device is null; while another path is active
     * it idles in 300 ms steps.
     */
    private fun launchOnlinePollingLoop() {
        onlinePollingJob?.cancel()
        onlinePollingJob = scope.launch(Dispatchers.Default) {
            while (isActive && _onlineMonitoringEnabled.value) {
                val ownerHidPath = _onlineMonitoringOwnerHidPath.value
                val activeHidPath = DeviceService.activeHidPath
                if (ownerHidPath != null && activeHidPath != ownerHidPath) {
                    // Активное устройство переключилось на другое: старый polling-цикл сразу затихает.
                    delay(300)
                    continue
                }
                val dev = device ?: return@launch
                runCatching {
                    val resp = perform(makeReport(UsbCommands.GET_MEASURE_LAST))
                    val lm = LastMeasure.makeWith(dev, resp)
                    _lastMeasure.value = lm
                    appendOnlineHistoryPoint(lm.values, lm.lastNum)
                }.onFailure { AppLogger.warn("Online", "online polling error", it) }
                val intervalMs = _onlinePollIntervalSec.value.toLong() * 1000L
                delay(intervalMs)
            }
        }
    }

    /**
     * Skips readings with a non-positive counter and repeats of the last counter, so polling
     * faster than the device measures adds no duplicates. At 1500 points the oldest is dropped
     * before appending; for example, with 1500 points whose last index is 1799, the new point gets
     * index 1800 and the list stays at 1500.
     */
    private fun appendOnlineHistoryPoint(values: DoubleArray, lastNum: Long) {
        if (lastNum <= 0L) return
        val prev = _onlineHistory.value
        if (prev.isNotEmpty() && prev.last().lastNum == lastNum) return
        val base = if (prev.size >= ONLINE_HISTORY_MAX_POINTS) prev.drop(1) else prev
        _onlineHistory.value = base + OnlineHistoryPoint(
            // Indexes keep counting after the cap, so each point keeps a unique index.
            index = (prev.lastOrNull()?.index ?: -1) + 1,
            values = values.copyOf(),
            lastNum = lastNum,
            time = System.currentTimeMillis(),
        )
    }

    /**
     * Triggers one measurement, waits MEASURE_START_DELAY_MS and reads the result back; any
     * failure is logged and gives null.
     */
    suspend fun oneMeasureAndReadLastMeasure(): LastMeasure? {
        val dev = device ?: return null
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

    /**
     * Same trigger-wait-read sequence, but the reply is decoded by LastMeasure.readRawU16Channels
     * instead of makeWith.
     */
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

    /**
     * Runs on the caller's thread and lets transport errors propagate, unlike the launched
     * helpers.
     */
    fun getStatus() {
        val report = makeReport(UsbCommands.GET_STATUS)
        val statusBytes = perform(report)
        val status = Device.Builder.parseDeviceStatus(statusBytes)
        AppLogger.debug("Device", "Update device status: $status")
        device?.updateStatus(status)
    }

    /**
     * Blocks writes only on Android for a device whose config name starts with '#'. With no device
     * it allows the write, and writeConfig then stops at its device check.
     */
    fun isConfigWriteAllowed(): Boolean {
        val dev = device ?: return true
        return !(currentPlatform == Platform.ANDROID && dev.config.name.startsWith("#"))
    }

    /**
     * Refuses when DeviceService reports a legacy process conflict or the platform rule forbids
     * the write. The serialized config is sent in 56-byte chunks with offset and length, then the
     * adjustment block is read back, its CRC checked, and the device rebuilt. Each refusal sets
     * lastConfigWriteError and returns false; transport exceptions propagate.
     */
    fun writeConfig(): Boolean {
        lastConfigWriteError = null
        if (DeviceService.hasLegacyProcessConflict()) {
            lastConfigWriteError =
                "Обнаружена запущенная старая программа (EClerk-Mix/Reset). Закройте её перед записью."
            return false
        }
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = "Запись конфигурации с этой платформы запрещена (имя с '#')."
            return false
        }
        val dev = device ?: return false
        val payload = dev.config.toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))
        val chunkSize = BATCH_SIZE
        // For example, a 120-byte payload goes out at offsets 0, 56 and 112 with lengths 56, 56
        // and 8.
        for (i in payload.indices step chunkSize) {
            val size = minOf(chunkSize, payload.size - i)
            val report = buildList {
                add(UsbCommands.WRT_CONFIG.value)
                if (currentPlatform == Platform.WINDOWS) {
                    add(0x00.toByte())
                }
                add(i.toByte())
                add(size.toByte())
                addAll(payload.slice(i..< i + size))
            }
            perform(report)
        }
        val adjustWithCrc = readAdjustPayload()
        // drop(3) removes the three header bytes that readAdjustPayload prepends.
        val adjust = adjustWithCrc.drop(3).toByteArray()
        if (!LegacyAdjustVerify.calibrBlockCrcOk(dev.type, adjust)) {
            lastConfigWriteError = LegacyAdjustVerify.describeCrcFailure(dev.type, adjust)
            AppLogger.warn("Config", "writeConfig: ${lastConfigWriteError}")
            return false
        }
        // Rebuilds device from the current config and the adjustment read again, and drops the
        // data caches.
        if (!refreshAdjustFromDevice()) {
            lastConfigWriteError = "Не удалось перечитать юстировку после записи конфигурации."
            return false
        }
        return true
    }

    /**
     * Re-reads the adjustment block, rebuilds the device from it and drops cached session data.
     */
    fun refreshAdjustFromDevice(): Boolean {
        // Builds a new Device through fromEcl from the existing type, serial, config and flags
        // plus the fresh adjustment, copies the status, and replaces device. Session caches are
        // dropped because DeviceData.Builder and the reuse check both depend on the adjustment,
        // and a new last measurement is requested.
        val dev = device ?: return false
        val adjustPayload = readAdjustPayload().drop(3).toByteArray()
        val updated = Device.fromEcl(
            dev.type,
            dev.serialNumber,
            dev.config,
            adjustPayload,
            dev.flags.legacyFileSubtypeByte,
            dev.flags.legacyFileExidShort,
            dev.eclFirmwareFourBytes()
        )
        updated.updateStatus(dev.status)
        device = updated
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        data = null
        _dataFlow.value = null
        _lastMeasure.value = null
        refreshLastMeasure()
        return true
    }

    /**
     * Works only when the cached status is OFF and the payload is non-empty. The chunks are sent
     * like writeConfig but with WRT_ADJUST, and the device is rebuilt from what it returns rather
     * than from payload.
     */
    fun writeAdjust(payload: ByteArray): Boolean {
        if (!isConfigWriteAllowed()) return false
        val dev = device ?: return false
        if (dev.status != DeviceStatus.OFF) {
            return false
        }
        if (payload.isEmpty()) return false
        val chunkSize = BATCH_SIZE
        for (i in payload.indices step chunkSize) {
            val size = minOf(chunkSize, payload.size - i)
            val packet = payload.slice(i..< i + size).toByteArray()
            val report = buildList {
                add(UsbCommands.WRT_ADJUST.value)
                if (currentPlatform == Platform.WINDOWS) {
                    add(0x00.toByte())
                }
                add(i.toByte())          // offset
                add(size.toByte())       // count
                addAll(packet.toList())
            }
            perform(report)
        }
        return refreshAdjustFromDevice()
    }

    /**
     * A later call cancels this one; cancellation is rethrown so the job ends as cancelled instead
     * of being logged.
     */
    fun getFullInfo() {
        fullInfoJob?.cancel()
        fullInfoJob = scope.launch {
            try {
                getFullInfoSuspend()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                AppLogger.warn("Device", "getFullInfo failed", e)
            }
        }
    }

    /**
     * Чтение полной информации об устройстве на фоновом потоке.
     * Можно вызывать из корутин Compose/Android UI.
     */
    suspend fun getFullInfoSuspend() {
        // Reads type, serial, firmware, status, adjustment and config in that order on
        // Dispatchers.Default, then builds and publishes a new Device. It records a label for the
        // active path and either raises the non-OFF prompt or loads sessions. Errors are logged,
        // and finally clears the loading flags.
        try {
            val loadedDevice = withContext(Dispatchers.Default) {
                val builder = Device.Builder(perform(makeReport(UsbCommands.GET_DEVICE_TYPE)))
                builder.parseSerialNumber(perform(makeReport(UsbCommands.GET_SERIAL_NUMBER)))
                builder.parseSoftVersion(perform(makeReport(UsbCommands.GET_FIRMWARE_VERSION)))
                builder.parseStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                builder.parseAdjust(readAdjustPayload())
                // Loop over protocol pages until the builder reports enough config bytes.
                var currentOffset = 0
                var rawSize = CONFIG_MAX_SIZE
                while (currentOffset < rawSize) {
                    val remaining = rawSize - currentOffset
                    val chunkSize = minOf(remaining, BATCH_SIZE)
                    builder.parseConfig(
                        perform(
                            makeReport(
                                UsbCommands.GET_CONFIG,
                                chunkSize,
                                currentOffset
                            )
                        )
                    )
                    rawSize = minOf(CONFIG_MAX_SIZE, builder.rawSizeExpected)
                    currentOffset += chunkSize
                }
                builder.build()
            }
            device = loadedDevice
            DeviceService.activeHidPath?.let { path ->
                device?.let { dev ->
                    val modelRaw = dev.name.trim().ifEmpty { dev.typeTitle }
                    val label = "$modelRaw · SN ${dev.serialNumber}"
                    // Adds or replaces the entry for this path; usbHidPathsChanged prunes entries
                    // for paths that disappear.
                    _usbPathSerialHints.value = _usbPathSerialHints.value + (path to label)
                }
            }
            // The prompt is raised only for a device not in OFF, when no normalization is running,
            // the post-mrYes suppression window is over, and the user has not chosen to keep
            // sessions.
            val needLegacyNonOffPrompt = device?.let { dev ->
                dev.status != DeviceStatus.OFF &&
                    !legacyNormalizeInProgress &&
                    !legacyAutoNormalizeSuppressed() &&
                    !legacyNonOffUserChoseKeepSessions
            } == true
            if (needLegacyNonOffPrompt) {
                val dev = device
                // An existing prompt is not replaced, and no sessions are loaded while a prompt is
                // pending.
                if (dev != null && _pendingLegacyNonOffDecision.value == null) {
                    val modelRaw = dev.name.trim().ifEmpty { dev.typeTitle }
                    _pendingLegacyNonOffDecision.value =
                        LegacyNonOffDecision(dev.status, modelRaw)
                }
                return
            }
            device?.let { dev ->
                if (dev.eagerLoadAllSessionsOnConnect()) {
                    loadSessionsDataImpl(withData = true, selectedSessionIndexes = null, forceRefresh = true)
                } else {
                    loadSessionsDataImpl(withData = false, selectedSessionIndexes = null)
                    syncViolationThresholdsFromDeviceConfig()
                    refreshHazardLatchAlert()
                }
            }
        } catch (e: Exception) {
            AppLogger.error("SessionLoad", "getSessions post-connect flow", e)
        } finally {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        }
    }

    /**
     * Loads session data for the connected device.
     *
     * @param withData Whether to load full session data
     * @param selectedSessionIndexes Indexes of sessions to load (null for all)
     * @param forceRefresh If true, ignore in-memory cache and read from device again
     */
    fun getSessions(
        withData: Boolean = false,
        selectedSessionIndexes: Set<Int>? = null,
        forceRefresh: Boolean = false
    ) {
        // Nothing happens without a device; the work runs asynchronously and never reports back.
        device ?: return
        scope.launch {
            getSessionsSuspend(
                withData = withData,
                selectedSessionIndexes = selectedSessionIndexes,
                forceRefresh = forceRefresh,
            )
        }
    }

    /** Cache-aware body of [getSessions]. */
    private suspend fun getSessionsSuspend(
        forceRefresh: Boolean,
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?
    ) {
        // Three cache levels. forceRefresh drops the catalog and the data cache. A catalog-only
        // request with a catalog already in memory just republishes the count. A data request
        // whose selection key is cached republishes that data with no device traffic. Anything
        // else reads from the device.
        try {
            if (forceRefresh) {
                _sessionInfos.value = emptyList()
                dataCacheBySelection.clear()
                hostSessionDataDeviceSerial = null
            }
            // Список сессий уже загружен: только обновляем счётчик
            if (!withData && !forceRefresh && _sessionInfos.value.isNotEmpty()) {
                _sessionsCount.value = _sessionInfos.value.size
                return
            }
            // Данные для этой выборки уже есть в кэше
            if (withData && !forceRefresh) {
                val key = selectionKey(selectedSessionIndexes)
                dataCacheBySelection[key]?.let { cached ->
                    data = cached
                    _dataFlow.value = cached
                    // The count prefers the catalog; with an empty catalog, the cached data's
                    // session count is used.
                    _sessionsCount.value = _sessionInfos.value.size.takeIf { it > 0 } ?: cached.sessions.size
                    _loadingProgress.value = LoadingProgress()
                    return
                }
            }
            isLoading = true
            _isLoadingState.value = true
            loadSessionsDataImpl(
                forceRefresh = forceRefresh,
                withData = withData,
                selectedSessionIndexes = selectedSessionIndexes
            )
        } catch (e: Exception) {
            AppLogger.error("SessionLoad", "loadSessionsDataImpl failed", e)
        } finally {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        }
    }

    /**
     * With a device present, the catalog is reread on every call, and with withData=false data
     * keeps its previous value. With data, a fresh DeviceData is built for the selected sessions,
     * reusing parsed channels where allowed and reading the rest. Afterwards the last measurement
     * is read, the results are published and cached under their selection key, and thresholds and
     * the latch alert are refreshed.
     */
    private suspend fun loadSessionsDataImpl(
        withData: Boolean,
        selectedSessionIndexes: Set<Int>?,
        forceRefresh: Boolean = false,
    ) {
        val device = this.device ?: return
        try {
            isLoading = true
            _isLoadingState.value = true
            _loadingProgress.value = LoadingProgress(
                true,
                tr("Шаг 1/3: читаем оглавление сессий…", "Step 1/3: reading sessions index..."),
            )
            // forceRefresh disables reuse, so every selected session is read from the device.
            val priorDeviceDataForReuse = if (withData && !forceRefresh) data else null
            data = withContext(Dispatchers.Default) {
                val infos = readSessionInfos(device)
                _sessionInfos.value = infos
                // Catalog-only: data keeps its previous value.
                if (!withData) return@withContext data
                val selected = if (selectedSessionIndexes.isNullOrEmpty()) {
                    infos
                } else {
                    // Indexes refer to catalog positions and out-of-range ones are ignored; for
                    // example, {0, 5} on a 3-session catalog selects only the first.
                    infos.filterIndexed { index, _ -> index in selectedSessionIndexes }
                }
                val step1Msg = if (withData && !selectedSessionIndexes.isNullOrEmpty()) {
                    "${tr("Шаг 1/3: выбрано сессий", "Step 1/3: selected sessions")} ${selected.size} ${tr("из", "of")} ${infos.size}"
                } else {
                    "${tr("Шаг 1/3: найдено сессий", "Step 1/3: sessions found")} ${infos.size}"
                }
                _loadingProgress.value = LoadingProgress(true, step1Msg, 0, selected.size)
                // A new builder per load; earlier data contributes only through reuse.
                val builder = DeviceData.Builder(device.adjust, selected)
                dataBuilder = builder
                // The filter also feeds the builder: reused sessions go into it directly, and only
                // the rest are kept for reading.
                val sessionsToRead = selected.filter { info ->
                    val reused = reusableSessionChannelsFrom(
                        priorDeviceDataForReuse,
                        device.serialNumber,
                        device.adjust,
                        info,
                    )
                    reused?.let { builder.reuseParsedSession(info, it) }
                    reused == null
                }
                // getDeviceData reads `this.dataBuilder`, so the builder must be assigned first,
                // or nothing is read.
                // The session number is shown 1-based and bytes as whole KB, e.g. 3000 bytes shows 2
                // KB and a zero total shows 0 KB.
                getDeviceData(sessionsToRead) { currentSession, totalSessions, downloadedBytes, totalBytes ->
                    _loadingProgress.value = LoadingProgress(
                        true,
                        "${tr("Шаг 2/3: загрузка сессии", "Step 2/3: loading session")} ${currentSession + 1} ${tr("из", "of")} $totalSessions (" +
                            "${downloadedBytes / 1024} ${tr("КБ", "KB")} ${tr("из", "of")} ${totalBytes.coerceAtLeast(1) / 1024} ${tr("КБ", "KB")})…",
                        currentSession + 1,
                        totalSessions,
                    )
                }
                _loadingProgress.value = LoadingProgress(true, tr("Шаг 3/3: обработка данных…", "Step 3/3: processing data..."), selected.size, selected.size)
                builder.build()
            }
            // A last-measure failure is logged and clears _lastMeasure; the loaded data is kept.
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
            _dataFlow.value = data
            _sessionsCount.value = _sessionInfos.value.size
            // Records which unit the data belongs to, so the next load for the same serial may
            // reuse its channels.
            if (withData && data != null) {
                hostSessionDataDeviceSerial = device.serialNumber
            }
            if (withData) {
                val key = selectionKey(selectedSessionIndexes)
                data?.let { putDataCache(key, it) }
            }
            if (withData) {
                val loadedCount = data?.sessions?.size ?: 0
                AuditLogger.log(
                    AuditAction.SESSION_LOAD,
                    "${tr("Прибор", "Device")}: ${device.name}, ${tr("загружено сессий", "sessions loaded")}: $loadedCount" +
                        if (!selectedSessionIndexes.isNullOrEmpty()) {
                            " (${tr("выбранные", "selected")}: ${selectedSessionIndexes.joinToString()})"
                        } else {
                            ""
                        },
                )
                syncViolationThresholdsFromDeviceConfig()
                refreshHazardLatchAlert()
            }
        } finally {
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        }
    }

    /**
     * Channels are accepted only with one array per declared channel (one if the type declares
     * none), a positive measure count, and every array non-empty and no longer than that count.
     * For example, a 2-channel type with 100 measures accepts arrays of 100 and 80, but rejects 3
     * arrays or one of 120.
     */
    private fun channelsMatchSession(
        deviceAdjust: DeviceAdjust,
        info: SessionInfo,
        channels: List<DoubleArray>,
    ): Boolean {
        if (channels.isEmpty()) return false
        val expectedMeasures = info.measuresCount.toInt()
        if (expectedMeasures <= 0) return false
        val chNum = deviceAdjust.deviceType.channelsNumber
        // A device type without declared channels stores a single channel
        if (chNum == 0) {
            if (channels.size != 1) return false
        } else if (channels.size != chNum) {
            return false
        }
        return channels.all { ch ->
            val sz = ch.size
            sz > 0 && sz <= expectedMeasures
        }
    }

    /**
     * Reuse needs prior data that holds channel data, the same device type, a matching host
     * serial, and channels stored under this exact SessionInfo key; otherwise null is returned and
     * the session is read again.
     */
    private fun reusableSessionChannelsFrom(
        prior: DeviceData?,
        deviceSerial: Int,
        deviceAdjust: DeviceAdjust,
        info: SessionInfo,
    ): List<DoubleArray>? {
        if (prior == null || !prior.hasData) return null
        if (prior.deviceType != deviceAdjust.deviceType) return null
        if (hostSessionDataDeviceSerial != deviceSerial) return null
        val channels = prior.data[info] ?: return null
        return if (channelsMatchSession(deviceAdjust, info, channels)) channels else null
    }

    /**
     * Reads each session's address ranges through GET_DATA reports, collects the replies in a
     * BatchBuilder, then hands the assembled bytes to the shared dataBuilder. Progress uses a
     * 0-based session index; the loader adds one for display.
     */
    private fun getDeviceData(
        sessionsToRead: List<SessionInfo>,
        onProgress: (Int, Int, Int, Int) -> Unit = { _, _, _, _ -> },
    ) {
        val dataBuilder = this.dataBuilder ?: return
        sessionsToRead.forEachIndexed { idx, info ->
            val totalBytes = info.memorySize.toInt().coerceAtLeast(1)
            var readBytes = 0
            var lastReportedBytes = -1
            onProgress(idx, sessionsToRead.size, readBytes, totalBytes)
            val builder = BatchBuilder(info.memorySize)
            val reports = makeDataReportsForSession(info)
            reports.forEach { report ->
                val response = perform(report)
                val batchSize = builder.parseBatch(response)
                // The shared builder counts the fill across all sessions, apart from the
                // per-session counters here.
                dataBuilder.updateFillSize(batchSize.toLong())
                readBytes += batchSize
                val clamped = readBytes.coerceAtMost(totalBytes)
                // Report progress at most every 2 KiB, and always at completion
                val shouldReport = clamped == totalBytes || clamped - lastReportedBytes >= 2048
                if (shouldReport) {
                    onProgress(idx, sessionsToRead.size, clamped, totalBytes)
                    lastReportedBytes = clamped
                }
            }
            builder.build { bytes -> dataBuilder.parseData(info, bytes) }
        }
    }

    /**
     * Every device command passes through here; transport exceptions propagate to the caller.
     */
    private fun perform(report: List<Byte>): ByteArray {
        return transport.performReport(report)
    }

    /**
     * Null and empty both mean all sessions. For example, {5, 1, 3} gives "SEL:1,3,5" whatever the
     * order.
     */
    private fun selectionKey(selectedSessionIndexes: Set<Int>?): String =
        if (selectedSessionIndexes.isNullOrEmpty()) {
            "ALL"
        } else {
            selectedSessionIndexes.toList().sorted().joinToString(",", prefix = "SEL:")
        }

    /**
     * Re-putting an existing key keeps its original place in the linked map, so it can still be
     * evicted first. For example, adding a ninth key drops the oldest.
     */
    private fun putDataCache(key: String, value: DeviceData) {
        dataCacheBySelection[key] = value
        while (dataCacheBySelection.size > 8) {
            val firstKey = dataCacheBySelection.keys.firstOrNull() ?: break
            dataCacheBySelection.remove(firstKey)
        }
    }

    /**
     * Reads the 256-byte MFT page by page and asks the builder after each page how many bytes it
     * expects. For example, a first reply implying 100 bytes shortens the read to pages of 56 and
     * 44. The builder gets the low 16 bits of config.period.
     */
    private fun readSessionInfos(device: Device): List<SessionInfo> {
        val infoBuilder = SessionInfo.Builder(device.type, device.config.period and 0xFFFF)
        var offset = 0
        var sizeExpected = SESSIONS_MAX_SIZE
        while (offset < sizeExpected) {
            val count = minOf(sizeExpected - offset, BATCH_SIZE)
            infoBuilder.parseInfos(perform(makeReport(UsbCommands.GET_MFT, count, offset)))
            sizeExpected = minOf(SESSIONS_MAX_SIZE, infoBuilder.rawSizeExpected)
            offset += count
        }
        return infoBuilder.build()
    }

    /**
     * Reads up to 256 bytes of adjustment in 56-byte pages. Each reply carries its length in byte
     * 2 and its data from byte 3, and a zero or missing length ends the read. Returns three header
     * bytes, the third being the length capped at 255, followed by that many bytes; callers
     * drop(3) to get the block.
     */
    private fun readAdjustPayload(): ByteArray {
        val payload = mutableListOf<Byte>()
        var sizeExpected = 256
        var offset = 0
        while (offset < sizeExpected) {
            val count = minOf(sizeExpected - offset, BATCH_SIZE)
            val response = perform(makeReport(UsbCommands.GET_ADJUST, count, offset))
            // Byte 2 of the response holds the chunk length, the chunk starts at byte 3
            val chunkSize = response.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            if (chunkSize <= 0) break
            val start = 3
            val end = (start + chunkSize).coerceAtMost(response.size)
            payload.addAll(response.slice(start until end))
            // For example, a first byte of 0x50 sets sizeExpected to 80, so the second request
            // asks for 24 bytes at offset 56.
            if (payload.isNotEmpty()) {
                // The first payload byte is the total adjust size
                sizeExpected = minOf(256, payload.first().toInt() and 0xFF)
            }
            offset += count
        }
        // The cap keeps the length inside a single byte of the header.
        val size = payload.size.coerceAtMost(255)
        return byteArrayOf(0, 0, size.toByte()) + payload.take(size).toByteArray()
    }

    /**
     * Single-byte form with no Windows padding byte, unlike the count/offset form.
     */
    private fun makeReport(command: UsbCommands): List<Byte> {
        return listOf(command.value)
    }

    /**
     * The arguments are (count, offset), but the wire order is command, a zero on Windows, offset,
     * count; only the low 8 bits of each value are sent.
     */
    private fun makeReport(command: UsbCommands, count: Int, offset: Int = 0): List<Byte> {
        val data = mutableListOf(command.value)
        if (currentPlatform == Platform.WINDOWS) {
            data.add(0)
        }
        data.add(offset.toByte())
        data.add(count.toByte())
        return data.toList()
    }

    /**
     * Same header layout as makeReport, followed by the payload bytes.
     */
    private fun makeWriteReport(command: UsbCommands, count: Int, offset: Int = 0, payload: ByteArray): List<Byte> {
        val data = mutableListOf(command.value)
        if (currentPlatform == Platform.WINDOWS) {
            data.add(0)
        }
        data.add(offset.toByte())
        data.add(count.toByte())
        data.addAll(payload.toList())
        return data.toList()
    }

    // Writes an empty MFT (no sessions) with a valid checksum
    private fun clearMftLikeLegacy() {
        val mft = ByteArray(256)
        mft[0] = 0xFC.toByte()
        mft[1] = 0
        // The checksum goes into bytes 254 and 255, low byte first, as in buildMft.
        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()
        var offset = 0
        // Written in pages of 56, 56, 56, 56 and 32 bytes.
        while (offset < 256) {
            val count = minOf(BATCH_SIZE, 256 - offset)
            val chunk = mft.copyOfRange(offset, offset + count)
            perform(makeWriteReport(UsbCommands.SET_MFT, count, offset, chunk))
            offset += count
        }
    }

    /**
     * Exceptions propagate; every caller empties the MFT before calling this.
     */
    private fun eraseFlashLikeLegacy() {
        perform(makeReport(UsbCommands.RESET_DATA, 1, 2))
    }

    /**
     * One report list that covers every address range of the session in order.
     */
    private fun makeDataReportsForSession(info: SessionInfo): List<List<Byte>> {
        val reports = mutableListOf<List<Byte>>()
        for (pair in info.addressRanges) {
            reports.addAll(makeDataReportsForRange(pair))
        }
        return reports
    }

    // MFT layout: marker, session count, 12-byte entries (start, end, start time), checksum in the last two bytes
    private fun buildMft(sessions: List<SessionInfo>): ByteArray {
        val mft = ByteArray(256)
        mft[0] = 0xFC.toByte()
        // 21 entries of 12 bytes fill bytes 2..253 and leave the last two for the checksum;
        // further sessions are not listed.
        val count = minOf(sessions.size, 21)
        mft[1] = count.toByte()
        for (i in 0 until count) {
            val s = sessions[i]
            val base = 2 + i * 12
            val firstRange = s.addressRanges.firstOrNull() ?: (0L to 0L)
            val adrbeg = firstRange.first
            // addressRanges ends are exclusive (the reads use second minus first), so the stored
            // end is one less; with several ranges, the last range's end is used. For example,
            // ranges (0,100) and (200,300) store begin 0 and end 299.
            val adrend = if (s.addressRanges.size == 1) {
                firstRange.second - 1L
            } else {
                s.addressRanges.last().second - 1L
            }
            writeUInt32LE(mft, base, adrbeg)
            writeUInt32LE(mft, base + 4, adrend)
            writeUInt32LE(mft, base + 8, instantToDeviceEpochSeconds(s.startDateTime))
        }
        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()
        return mft
    }

    /** Writes the low 32 bits of [value] to [dos], lowest byte first. */
    private fun writeLE32(dos: DataOutputStream, value: Long) {
        val b = ByteArray(4)
        writeUInt32LE(b, 0, value)
        dos.write(b)
    }

    private fun writeUInt32LE(dst: ByteArray, offset: Int, value: Long) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }

    /**
     * Channels are found by map lookup, then by an equality scan; with no data, the body is empty.
     * The measure count is the session's count limited by the shortest channel array; for example,
     * 100 measures with arrays of 100 and 90 encode 90.
     */
    private fun encodeRawSession(device: Device, snapshot: DeviceData?, session: SessionInfo): ByteArray {
        if (snapshot == null) return ByteArray(0)
        val measures = snapshot.data[session]
            ?: snapshot.data.entries.firstOrNull { it.key == session }?.value
            ?: return ByteArray(0)
        if (measures.isEmpty()) return ByteArray(0)
        // Число измерений не больше длины самого короткого массива каналов.
        val maxFromArrays = measures.minOfOrNull { it.size } ?: 0
        val mCount = minOf(session.measuresCount.toInt(), maxFromArrays).coerceAtLeast(0)
        if (mCount == 0) return ByteArray(0)
        return EclPhysicalToRawEncoder.encodeSessionPayload(device, measures, mCount)
    }

    /**
     * Splits the range into GET_DATA requests of up to 56 bytes, each carrying a 32-bit
     * little-endian absolute address and a one-byte count. For example, range (1000, 1120) gives
     * requests at 1000, 1056 and 1112 with counts 56, 56 and 8.
     */
    private fun makeDataReportsForRange(range: Pair<Long, Long>): List<List<Byte>> {
        // На Windows после кода команды идёт дополнительный нулевой байт.
        val additionalZeroBytesCount = if (currentPlatform == Platform.WINDOWS) 1 else 0
        val reports = mutableListOf<List<Byte>>()
        val sizeExpected = range.second - range.first
        var offset = 0L
        while (offset < sizeExpected) {
            // Не более 56 байт на один запрос GET_DATA.
            val count = minOf(sizeExpected - offset, 56L)
            val memOffset = (offset + range.first).toInt()
            val bufferSize = 6 + additionalZeroBytesCount
            val bb = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN)
            bb.put(UsbCommands.GET_DATA.value)
            if (additionalZeroBytesCount > 0) {
                bb.put(0.toByte())
            }
            bb.putInt(memOffset)
            bb.put(count.toInt().toByte())
            bb.flip()
            reports.add(bb.array().toList())
            offset += count
        }
        return reports
    }

    /**
     * Clears the offline import and all host data from the previous connection. Unless a
     * normalization is running, the clock is read after 450 ms, waiting up to 30 s for device to
     * be set; the read is forced, so it bypasses the quiet window.
     */
    override fun didConnectDevice() {
        AppLogger.info("Device", "didConnectDevice")
        clearOfflineDevice()
        // Сброс данных и сессий прежнего подключения.
        data = null
        _dataFlow.value = null
        _sessionInfos.value = emptyList()
        _sessionsCount.value = 0
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
        legacyNonOffUserChoseKeepSessions = false
        _chartViolationThresholds.value = emptyList()
        // Вне нормализации legacy — отложенный запрос времени прибора.
        if (!legacyNormalizeInProgress) {
            scope.launch(Dispatchers.Default) {
                delay(450)
                // A slow connect sets the device later; wait for it (bounded) so the clock is still read.
                withTimeoutOrNull(30_000L) { _connectedDevice.first { it != null } }
                getDeviceTime(force = true)
            }
        }
    }

    override fun didDisconnectDevice() {
        AppLogger.info("Device", "didDisconnectDevice")
        // Во время нормализации legacy USB-устройство может переподключаться — состояние не сбрасывается.
        if (legacyNormalizeInProgress) {
            AppLogger.debug("Device", "didDisconnectDevice: skip resetDevice during legacy mrYes/normalize (USB bounce)")
            return
        }
        resetDevice()
    }

    /** Пока идёт нормализация legacy, getFullInfo после подключения USB откладывается. */
    override fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean = legacyNormalizeInProgress

    /**
     * Mirrors the service's active path and keeps serial labels only for paths still present.
     */
    override fun usbHidPathsChanged(paths: List<String>) {
        _usbHidPaths.value = paths
        _activeUsbHidPath.value = DeviceService.activeHidPath
        if (paths.isEmpty()) {
            _usbPathSerialHints.value = emptyMap()
        } else {
            val allowed = paths.toSet()
            _usbPathSerialHints.value = _usbPathSerialHints.value.filterKeys { it in allowed }
        }
    }

    /**
     * Смена активного [DeviceService.activeHidPath]: сброс состояния прежнего порта и полный [getFullInfo].
     */
    override fun activeHidSwitched() {
        AppLogger.info("HID", "activeHidSwitched")
        _activeUsbHidPath.value = DeviceService.activeHidPath
        // didConnectDevice снимает offline и сбрасывает данные прежнего порта.
        didConnectDevice()
        // getFullInfo runs asynchronously and cancels any earlier read.
        getFullInfo()
    }

    /**
     * BATCH_SIZE is the page size for every paged read and write here; the two MAX_SIZE values cap
     * the MFT and config reads; the history cap and the measure delay serve online polling and
     * single measurements.
     */
    companion object {
        const val ANDROID_USB_ACTIVE_PATH = "android-usb://eclerk"
        private const val BATCH_SIZE = 56
        private const val SESSIONS_MAX_SIZE = 256
        private const val CONFIG_MAX_SIZE = 256
        private const val ONLINE_HISTORY_MAX_POINTS = 1500
        private const val MEASURE_START_DELAY_MS = 500L
    }

    /**
     * The latch flags are copied from the device config; summaryText is null when the last session
     * gave no analysis.
     */
    data class HazardLatchAlert(
        val triggeredLo: Boolean,
        val triggeredHi: Boolean,
        val summaryText: String?,
    )

    /**
     * The status found on connect, and a display name: the trimmed config name, or the type title
     * when that is empty.
     */
    data class LegacyNonOffDecision(
        val status: DeviceStatus,
        val deviceName: String,
    )
}
