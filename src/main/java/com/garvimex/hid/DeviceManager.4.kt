package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclImporter
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DeviceManager : DeviceServiceDelegate {

    companion object

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private var data: DeviceData? = null
    private val _dataFlow = MutableStateFlow<DeviceData?>(null)
    private var isLoading = false
    private val _isLoadingState = MutableStateFlow(false)
    private val _sessionsCount = MutableStateFlow(0)
    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    private val _loadingProgress = MutableStateFlow(LoadingProgress())
    private val _onlineMonitoringEnabled = MutableStateFlow(false)
    private val _onlineMonitoringOwnerHidPath = MutableStateFlow<String?>(null)
    private var hostSessionDataDeviceSerial: Int? = null
    private val _offlineDevice = MutableStateFlow<Device?>(null)
    val offlineDevice: StateFlow<Device?> = _offlineDevice.asStateFlow()
    /**
     * A live HID device takes priority over a device loaded from ECL.
     */
    val uiDevice: StateFlow<Device?> = DeviceService.currentDevice
        .combine(_offlineDevice) { live, offline -> live ?: offline }
        .stateIn(scope, SharingStarted.Eagerly, null)

    /** ECL-файл без активного HID. */
    val isOfflineFromEclFile: StateFlow<Boolean> = combine(
        DeviceService.currentDevice,
        _offlineDevice
    ) { live, off -> live == null && off != null }.stateIn(
        scope, SharingStarted.Eagerly, false
    )
    private val _offlineEclFileName = MutableStateFlow<String?>(null)
    val offlineEclFileName: StateFlow<String?> = _offlineEclFileName.asStateFlow()
    /** Пути к устройствам HID. */
    val usbHidPaths: StateFlow<List<String>> = DeviceService.enumeratedDevicePaths
    private val _usbPathSerialHints = MutableStateFlow<Map<String, String>>(emptyMap())
    val usbPathSerialHints: StateFlow<Map<String, String>> = _usbPathSerialHints.asStateFlow()
    /** Текущий активный путь HID. */
    val activeUsbHidPath: StateFlow<String?> = DeviceService.activeDevicePath
    /**
     * True only while monitoring is on and owned by the currently active path.
     */
    val onlineMonitoringActiveForActiveDevice: StateFlow<Boolean> = combine(
        _onlineMonitoringEnabled,
        activeUsbHidPath,
        _onlineMonitoringOwnerHidPath,
    ) { enabled, active, owner ->
        enabled && active != null && owner == active
    }.stateIn(scope, SharingStarted.Eagerly, false)
    var lastConfigWriteError: String? = null
        private set

    private suspend fun writeHazardConfigWithSessionClearBlocking(): Boolean {
        val dev = getDevice() ?: return false
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = tr(
                "Запись конфигурации с этой платформы запрещена (имя с '#').",
                "Configuration writing from this platform is forbidden (name starts with '#')."
            )
            return false
        }
        ensureDeviceOffForDataCatalogWrite()

        _loadingProgress.value = LoadingProgress(
            isInProgress = true,
            message = tr(
                "Очистка сессий на приборе…",
                "Clearing sessions on device..."
            )
        )
        // The session catalog is cleared before thresholds are written. If writeConfig fails
        // below, the catalog stays cleared.
        clearMftLikeLegacy()
        clearHostMeasurementCaches()
        // The catalog is re-read after clearing so the UI shows what the device now holds.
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
            isInProgress = true,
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
        val d = getDevice()
        // The EXID path is used only when the device supports it. Otherwise the fallback handles
        // the clear, including when no device is present.
        if (d != null && d.supportsLegacyHazardExid()) {
            scope.launch {
                runHazardLatchClearExid(d, this@DeviceManager, onDone)
            }
        } else {
            scope.launch {
                runHazardLatchClearFallback(onDone)
            }
        }
    }

    /**
     * This is recomputed only when uiDevice emits. The second flow never changes.
     */
    val deviceTime: StateFlow<java.time.Instant> = uiDevice.combine(MutableStateFlow(java.time.Instant.now())) { _, _ ->
        java.time.Instant.now()
    }.stateIn(scope, SharingStarted.Eagerly, java.time.Instant.now())

    fun usbPathDisplayLabel(path: String): String {
        // A known serial hint takes precedence over the path tail.
        _usbPathSerialHints.value[path]?.let { return it }
        // With no '#', the whole path is used. A 40-char tail becomes "…" plus its last 31 chars,
        // 32 chars in total.
        val tail = path.substringAfterLast('#', path)
        return if (tail.length <= 32) tail else "…" + tail.takeLast(31)
    }

    suspend fun switchActiveUsbDeviceSuspend(path: String): Boolean {
        // With no active path, the path is simply set, with no monitoring stop or history clear.
        val cur = DeviceService.activeHidPath ?: return DeviceService.setActiveHidPath(path)
        if (cur == path) return false
        // Monitoring is stopped only if the current path owns it, and the device is awaited off
        // before switching.
        if (_onlineMonitoringEnabled.value && _onlineMonitoringOwnerHidPath.value == cur) {
            stopOnlineMonitoringSuspend(switchToOff = true, awaitDeviceOff = true)
        }
        // History is cleared on every real switch, so readings from the previous device do not mix
        // in.
        clearOnlineHistory()
        return DeviceService.setActiveHidPath(path)
    }

    fun loadEclConfig(file: File) {
        try {
            val result: EclImporter.ImportResult = EclImporter.importAll(file)

            // 1) Устройство из ECL — всегда.
            _offlineDevice.value = result.device
            // This unbinds host session data from any previously connected device.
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
            // If importAll throws, no state has changed yet. The failure is only logged and the
            // caller is not told.
            AppLogger.error("EclConfig", "loadEclConfig failed: ${file.name}", e)
        }
    }

    fun isFullSessionDataCached(): Boolean {
        // With no live device there is nothing to fetch from the device, so the cache counts as
        // complete.
        if (getDevice() == null) return true
        val mem = data ?: return false
        val cat = _sessionInfos.value
        // Both lists empty counts as complete. This is checked before hasData, so an empty catalog
        // with no loaded data still passes.
        if (cat.isEmpty() && mem.sessions.isEmpty()) return true
        if (!mem.hasData) return false
        if (cat.isEmpty()) return false
        if (mem.sessions.size != cat.size) return false
        // Order is ignored. The size check above means the counts must also match.
        return mem.sessions.toSet() == cat.toSet()
    }

    fun saveEclConfigWhenReady(file: File, onResult: (Boolean, String) -> Unit) {
        if (getDevice() == null && _offlineDevice.value == null) {
            onResult(false, tr("Нет устройства или .ecl для сохранения", "No device or .ecl loaded to save"))
            return
        }
        // Offline: the ECL data is saved directly and synchronously on the caller's thread.
        if (getDevice() == null) {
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
                // This re-checks after loading. If the loaded data still differs from the catalog,
                // the save is refused instead of writing partial data.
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
}
