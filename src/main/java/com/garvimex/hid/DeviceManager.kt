package com.garvimex.hid

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.reports.HazardThreshold
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class DeviceManager(
    private val transport: DeviceTransport = defaultDeviceTransport(),
) : DeviceServiceDelegate {
    /**
     * The derived flows below use SharingStarted.Eagerly on this scope, so their combine blocks
     * start at construction and run on the main dispatcher.
     */
    private val scope = CoroutineScope(Dispatchers.Main)

    /**
     * Only AppLanguage.RU picks the first argument. Every other language gets the English text.
     */
    internal fun tr(ru: String, en: String): String =
        if (UiLanguagePrefs.language() == AppLanguage.RU) ru else en
    private var legacyNormalizeInProgress = false

    private val devicePolicyLock = Object()
    private var optionalHidReadsQuietUntilMs: Long = 0L
    private var suppressLegacyAutoNormalizeUntilMs: Long = 0L
    private var timeGetFailureStreak: Int = 0
    private var lastTimeGetSelfHealAttemptMs: Long = 0L

    /**
     * Null means no Legacy non-off prompt is waiting for the user.
     */
    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)
    val pendingLegacyNonOffDecision: StateFlow<LegacyNonOffDecision?> = _pendingLegacyNonOffDecision

    /** Пользователь закрыл запрос Legacy non-off и оставил сессии без предварительной настройки. */
    private var legacyNonOffUserChoseKeepSessions = false

    /**
     * With no device there are no sessions to re-read, so the prompt is only cleared and the
     * keep-sessions choice is not recorded.
     */
    fun dismissPendingLegacyNonOffDecision() {
        val dev = getDevice()
        if (dev == null) {
            _pendingLegacyNonOffDecision.value = null
            return
        }
        // The choice is recorded before the prompt is cleared and sessions are re-read, so the
        // reload runs with it already set.
        legacyNonOffUserChoseKeepSessions = true
        _pendingLegacyNonOffDecision.value = null
        getSessions(false)
    }

    private val _connectedDevice = MutableStateFlow<Device?>(null)

    /**
     * Только физически подключённый по HID прибор.
     * Для сохранения offline-состояния после переключения режима используйте [uiDevice].
     */
    val connectedDevice: StateFlow<Device?>
        get() = _connectedDevice
    internal var data: DeviceData? = null
    internal val _dataFlow = MutableStateFlow<DeviceData?>(null)
    val dataFlow: StateFlow<DeviceData?> = _dataFlow
    internal var dataBuilder: DeviceData.Builder? = null
    internal var isLoading = false
    internal val _isLoadingState = MutableStateFlow(false)
    val isLoadingState: StateFlow<Boolean> = _isLoadingState

    internal val _sessionsCount = MutableStateFlow(0)
    val sessionsCount: StateFlow<Int> = _sessionsCount

    internal val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    val sessionInfos: StateFlow<List<SessionInfo>> = _sessionInfos

    internal val _loadingProgress = MutableStateFlow(LoadingProgress())
    val loadingProgress: StateFlow<LoadingProgress> = _loadingProgress

    internal val _lastMeasure = MutableStateFlow<LastMeasure?>(null)
    val lastMeasure: StateFlow<LastMeasure?> = _lastMeasure

    private var onlinePollingJob: Job? = null
    private var onlineLifecycleJob: Job? = null

    private var lastOnlineStopRequestedOff = false

    private var onlineUiPausedWithDeviceOn = false

    private var onlineLastStopSavedToDevice = false

    private val _onlineUiPaused = MutableStateFlow(false)
    val onlineUiPaused: StateFlow<Boolean> = _onlineUiPaused

    private val _onlineMonitoringPhase = MutableStateFlow(OnlineMonitoringPhase.Idle)
    val onlineMonitoringPhase: StateFlow<OnlineMonitoringPhase> = _onlineMonitoringPhase

    private val _onlineMonitoringEnabled = MutableStateFlow(false)
    val onlineMonitoringEnabled: StateFlow<Boolean> = _onlineMonitoringEnabled
    private val _onlineMonitoringOwnerHidPath = MutableStateFlow<String?>(null)
    val onlineMonitoringOwnerHidPath: StateFlow<String?> = _onlineMonitoringOwnerHidPath

    private val _onlinePollIntervalSec = MutableStateFlow(1)
    val onlinePollIntervalSec: StateFlow<Int> = _onlinePollIntervalSec

    private val _onlineHistory = MutableStateFlow<List<OnlineHistoryPoint>>(emptyList())
    val onlineHistory: StateFlow<List<OnlineHistoryPoint>> = _onlineHistory

    /** Пороги нарушений для онлайн-графика. */
    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())
    val chartViolationThresholds: StateFlow<List<HazardThreshold>> = _chartViolationThresholds

    /** Ожидающее показа оповещение о срабатывании порога. */
    private val _pendingHazardLatchAlert = MutableStateFlow<HazardLatchAlert?>(null)
    val pendingHazardLatchAlert: StateFlow<HazardLatchAlert?> = _pendingHazardLatchAlert

    /** Запрос открыть в отчётах вкладку «Нарушения». */
    private val _reportFocusViolationsTab = MutableStateFlow(false)
    val reportFocusViolationsTab: StateFlow<Boolean> = _reportFocusViolationsTab

    private val _deviceTime = MutableStateFlow<Instant?>(null)
    val deviceTime: StateFlow<Instant?> = _deviceTime

    /**
     * A linked map keeps insertion order, so cached selections iterate in the order they were
     * first stored.
     */
    internal val dataCacheBySelection = linkedMapOf<String, DeviceData>()
    internal var hostSessionDataDeviceSerial: Int? = null

    /** Модель прибора из импортированного .ecl-файла. */
    private val _offlineDevice = MutableStateFlow<Device?>(null)
    val offlineDevice: StateFlow<Device?> = _offlineDevice

    /** Прибор для UI: модель из [offlineDevice] либо физический [connectedDevice]. */
    val uiDevice: StateFlow<Device?> = combine(_connectedDevice, _offlineDevice) { conn, offline ->
        when {
            // With no imported model the UI follows the hardware, including null when nothing is
            // plugged in.
            offline == null -> conn
            conn == null -> offline
            // When both a connected device and an imported model exist, the model is shown only if
            // the connected device reports an offline-mode file name. Otherwise the hardware wins.
            // isOfflineFromEclFile is true in exactly this fallback case.
            conn.offlineModeFileNameOrNull() == null -> conn
            else -> offline
        }
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /** true, когда в UI подставлена модель из .ecl, а не из железа. */
    val isOfflineFromEclFile: StateFlow<Boolean> =
        combine(_connectedDevice, _offlineDevice) { conn, offline ->
            offline != null && conn?.offlineModeFileNameOrNull() != null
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
    val activeUsbHidPath: StateFlow<String?> = _activeUsbHidPath

    /** Онлайн-мониторинг идёт на активном устройстве. */
    val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean> =
        combine(
            _onlineMonitoringEnabled,
            _onlineMonitoringOwnerHidPath,
            _activeUsbHidPath,
        ) { enabled, ownerCopy, activePath ->
            if (!enabled || ownerCopy.isNullOrBlank() || activePath.isNullOrBlank()) return@combine false
            // On JVM the owner is stored as the real HID path and compared directly. Elsewhere the
            // active path is a fixed constant, so the comparison goes through the serial resolved
            // from it.
            val platform = com.garvimex.common.Platform.current()
            if (platform == com.garvimex.common.Platform.JVM) {
                ownerCopy == activePath
            } else {
                val serial = resolveOnlinePollingOwnerSerial(activePath)
                // The owner matches either the bare serial or a prefixed form ending in ":serial",
                // e.g. serial "1234" matches "1234" and "x:1234". A blank serial never matches, so
                // monitoring is not attributed to an unidentified device.
                serial.isNotBlank() && (ownerCopy == serial || ownerCopy.endsWith(":$serial"))
            }
        }.stateIn(scope, SharingStarted.Eagerly, false)

    private var fullInfoJob: Job? = null
    /** Текст последней ошибки записи конфигурации. */
    private var lastConfigWriteError: String? = null

    companion object {
        /**
         * A fixed path stands in for the active device on Android, where no real HID path is used.
         * Owner matching therefore relies on serials there.
         */
        const val ANDROID_USB_ACTIVE_PATH = "android-usb://eclerk"
        private const val BATCH_SIZE = 56
        private const val SESSIONS_MAX_SIZE = 256
        private const val CONFIG_MAX_SIZE = 256
        private const val ONLINE_HISTORY_MAX_POINTS = 1500
    }
}
