package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.LastConfigStore
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import java.time.Instant
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceManager : DeviceServiceDelegate {
    companion object

    /** Последние данные прибора. */
    private var data: DeviceData? = null
    private val _dataFlow = MutableStateFlow<DeviceData?>(null)

    private var dataBuilder: DeviceData.Builder? = null
    private val _sessionsCount = MutableStateFlow(0)
    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())

    private val _loadingProgress = MutableStateFlow(LoadingProgress())

    private val _lastMeasure = MutableStateFlow<LastMeasure?>(null)

    private val dataCacheBySelection = LinkedHashMap<String, DeviceData>()
    private var hostSessionDataDeviceSerial: Int? = null
    private var lastConfigWriteError: String? = null

    /**
     * Legacy mrYes: сохранение профиля, очистка MFT, запись конфигурации, установка времени,
     * сброс прибора, загрузка каталога сессий и перевод в OFF.
     * Возвращает текст ошибки или null при успехе.
     */
    private suspend fun legacyMainFormSaveMrYesFlowBlocking(): String? {
        // Returns the text directly, without setting lastConfigWriteError or writing an audit
        // entry.
        val dev = device ?: return tr(
            "Прибор не подключён (device == null).",
            "Device is not connected (device == null).",
        )
        // Checked before any USB traffic, so a forbidden platform leaves the device untouched.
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
            // Profile is saved before any device command. Interval keeps only the low 16 bits,
            // e.g. period 0x12345 is stored as 0x2345.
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
        var status = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
        legacyMrYesLog(tr("статус до цикла", "status before flow") + ": $status")
        // OFF is sent only if the device is not already OFF; local status is updated after the 500
        // ms pause.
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
        clearMftLikeLegacy()
        legacyMrYesLog(tr("readSessionInfos после очистки MFT", "readSessionInfos after MFT clear"))
        val sessions = readSessionInfos(dev)
        legacyMrYesLog(tr("сессий в каталоге", "sessions in catalog") + ": ${sessions.size}")
        _sessionInfos.value = sessions
        _sessionsCount.value = sessions.size
        // The catalog was just cleared, so cached data, per-selection cache, host serial and last
        // measure are all dropped so nothing stale is shown.
        data = null
        _dataFlow.value = null
        dataBuilder = null
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        _lastMeasure.value = null
        // Only when all three conditions hold; e.g. flags 0b1101 become 0b0001.
        if (legacyMrYesClearsHazardLikeCpp(dev) && dev.supportsLegacyHazardExid() && dev.config.hasHazard) {
            // Сбрасываем защёлки T/RHT/2PT/P, оставляя только два младших бита.
            dev.config.hazardFlags = dev.config.hazardFlags and 3
            legacyMrYesLog("hazard latch cleared (legacy T/RHT/2PT/P)")
        }
        // Reset together with the hazard flags before writeConfig, so both changes precede the
        // write.
        dev.config.timeBatteryDeath = Instant.EPOCH
        legacyMrYesLog(tr("BatDeath/timeBatteryDeath сброшены", "BatDeath/timeBatteryDeath reset"))

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: запись конфигурации…", "Save: writing configuration..."),
        )
        legacyMrYesLog("writeConfig…")
        // On failure the time set and reset are skipped. The stored error is preferred, with
        // fallback text if writeConfig left none.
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
        // Gives USB time to reconnect before the device object is read again.
        delay(1_200L)
        // Re-read after the pause, because the reset may drop or replace the device object.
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
        // Status comes from the extended wait, not from a single GET_STATUS.
        status = legacyMrYesAwaitStableConnectionPostReset("AFTER_RESET")
        legacyMrYesLog(tr("статус после RESET", "status after RESET") + ": $status")
        afterReset.updateStatus(status)
        // Загружаем только каталог сессий; при ошибке — один повтор после задержки.
        legacyMrYesLog(tr("loadSessionsDataImpl (только каталог)", "loadSessionsDataImpl (catalog only)"))
        // Only one retry; if the second catalog load also throws, the exception leaves this
        // function instead of being returned as error text.
        try {
            loadSessionsDataImpl(
                includeSessionParsing = false,
                onlyTypes = null,
            )
        } catch (e: Throwable) {
            legacyMrYesLog(
                tr("loadSessionsDataImpl после RESET", "loadSessionsDataImpl after RESET") + ": $e, " +
                    tr("повтор через задержку", "retry after delay"),
            )
            delay(600L)
            loadSessionsDataImpl(
                includeSessionParsing = false,
                onlyTypes = null,
            )
        }

        _loadingProgress.value = LoadingProgress(
            isLoading = true,
            message = tr("Сохранение: перевод в OFF…", "Save: switching to OFF..."),
        )
        // SET_STATUS OFF шлём после сброса.
        legacyMrYesLog("POST_RESET_SET_OFF")
        // A failure here is only logged, and the flow still returns null (success).
        try {
            perform(makeReport(UsbCommands.SET_STATUS, 1, 3))
            delay(500L)
            val post = legacyMrYesAwaitStableConnectionPostReset("POST_OFF")
            legacyMrYesLog("POST_RESET_GET_STATUS=$post")
            afterReset.updateStatus(post)
        } catch (e: Throwable) {
            legacyMrYesLog("POST_RESET_SET_OFF failed: ${e.message}")
        }

        // Prefer the current device, since reconnecting may replace the object; fall back to the
        // one seen right after reset so the audit entry always has a name.
        val finalDev = device ?: afterReset
        // После mrYes на время глушим периодические HID-опросы и авто-нормализацию.
        extendOptionalHidReadsQuiet(90_000L)
        legacyMrYesLog("extend HID quiet 90s post mrYes (TIME_GET vs USB)")
        suppressLegacyAutoNormalize(45_000L)
        legacyMrYesLog("suppress legacy auto-normalize 45s (avoid RESET_DATA after mrYes)")
        // Model check failures are only logged and do not fail the save.
        try {
            legacyMrYesLog(tr("post mrYes getFullInfoSuspend (сверка модели с шиной)", "post mrYes getFullInfoSuspend (model verification on bus)"))
            getFullInfoSuspend()
        } catch (e: Throwable) {
            legacyMrYesLog("post mrYes getFullInfoSuspend: $e")
        }
        AuditLogger.log(
            AuditAction.SETTINGS_CHANGE,
            "Legacy Main.cpp mrYes: MFT+WriteConf+SetTime+Reset+OFF: ${finalDev.name}",
        )
        // Null means every mandatory step succeeded.
        return null
    }
}
