package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class DeviceManager : DeviceServiceDelegate {

    private val scope = CoroutineScope(Job() + Dispatchers.IO)

    private var data: DeviceData? = null
    private val _dataFlow = MutableStateFlow<DeviceData?>(null)

    private var dataBuilder: DeviceData.Builder? = null
    private var isLoading = false  // Флаг блокировки при загрузке
    private val _isLoadingState = MutableStateFlow<Boolean>(false)

    private val _sessionsCount = MutableStateFlow<Int>(0)
    
    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    private val _loadingProgress = MutableStateFlow(LoadingProgress())

    private val _lastMeasure = MutableStateFlow<LastMeasure?>(null)

    /** Последняя ошибка записи конфигурации. */
    private var lastConfigWriteError: String? = null

    // Кэш данных по выбранным сеансам устройства
    private val dataCacheBySelection = linkedMapOf<String, DeviceData>()
    private var hostSessionDataDeviceSerial: Int? = null

    /**
     * Очистить сеансы на устройстве:
     * OFF → MFT → erase → сброс полного состояния → getFullInfo.
     */
    fun clearDeviceSessions() {
        // With no device, nothing is launched.
        getDevice() ?: return
        // Runs in the background and discards the Boolean result, so callers never see whether the
        // erase succeeded.
        scope.launch(Dispatchers.Default) {
            clearDeviceSessionsBlocking()
        }
    }

    suspend fun clearDeviceSessionsBlocking(): Boolean {
        return withContext(Dispatchers.Default) {
            // Returns false without touching the loading flags when there is no device.
            val dev = getDevice() ?: return@withContext false
            try {
                isLoading = true
                _isLoadingState.value = true
                _loadingProgress.value = LoadingProgress(true, tr("Очистка: проверка статуса…", "Erase: checking status..."))

                // 1) OFF
                val status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                // The OFF command is sent only when the device is not already OFF, and a pause
                // follows before the MFT is cleared.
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
                // Clears every cached view of the device before getFullInfoSuspend, so nothing
                // read before the erase survives the refresh.
                data = null
                _dataFlow.value = null
                _sessionsCount.value = 0
                _sessionInfos.value = emptyList()
                dataBuilder = null
                dataCacheBySelection.clear()
                hostSessionDataDeviceSerial = null
                _lastMeasure.value = null

                getFullInfoSuspend()
                AuditLogger.log(AuditAction.SETTINGS_CHANGE, tr("Очистка памяти прибора", "Device memory erase") + ": " + dev.name)
                true
            } catch (e: Exception) {
                AppLogger.warn("Sessions", "clearDeviceSessions error", e)
                false
            } finally {
                // Always clears the loading flag and progress, even when a step throws.
                isLoading = false
                _isLoadingState.value = false
                _loadingProgress.value = LoadingProgress()
            }
        }
    }

    private fun setDeviceTimeBlocking() {
        // Integer division drops the milliseconds, so 1700000000999 ms becomes 1700000000 s.
        val epochSeconds = System.currentTimeMillis() / 1000L
        val instant = Instant.ofEpochSecond(epochSeconds)
        val deviceEpoch = instantToDeviceEpochSeconds(instant)
        val report = mutableListOf(UsbCommands.TIME_SET.value)
        // Only on Windows, a zero byte goes after the command code, so the four time bytes start
        // one position later in the report.
        if (currentPlatform == Platform.WINDOWS) report.add(0)
        // Device time is sent as four little-endian bytes, and toInt keeps only the low 32 bits.
        // For example, 0x01020304 is sent as 04 03 02 01.
        val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).apply {
            putInt(deviceEpoch.toInt())
        }
        report.addAll(bb.array().toList())
        perform(report)
    }

    private fun resetDeviceHidBlocking() {
        perform(makeReport(UsbCommands.RESET_DEVICE))
    }

    /**
     * Повторяет legacy-цепочку сохранения настроек:
     * OFF → маскируем флаги опасности (если поддерживаются) и сбрасываем время разряда батареи →
     * MFT → erase → writeConfig → time → RESET_DEVICE → чтение статуса.
     */
    private suspend fun normalizeDeviceLegacySaveFlowBlocking() {
        val dev = getDevice() ?: return
        val status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        if (status != DeviceStatus.OFF) {
            _loadingProgress.value = LoadingProgress(
                true,
                tr("Инициализация: переводим прибор в OFF…", "Initialization: switching device to OFF...")
            )
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500)
            // Marks the device OFF locally without reading the status again.
            dev.updateStatus(DeviceStatus.OFF)
        }
        if (dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            // Keeps only the two lowest hazard bits before the config is written, so 0x0F becomes
            // 0x03.
            dev.config.hazardFlags = dev.config.hazardFlags and 0x03
        }
        // Sets the battery-death time to epoch zero so writeConfig stores it as reset.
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
        // Drops all local session data because the erase just wiped it on the device.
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
        // On a failed write, time sync and reset are skipped, but the flash is already erased and
        // the local state already cleared. Progress ends inactive and shows the error text.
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
        // Pauses after the reset before reading the new status.
        delay(200)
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

}
