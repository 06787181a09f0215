package com.garvimex.hid

import com.garvimex.common.AppLanguage
import com.garvimex.common.UiLanguagePrefs
import com.garvimex.device.Device
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.logging.AppLogger
import com.garvimex.reports.HazardLatchAnalyzer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class DeviceManager : DeviceServiceDelegate {

    /**
     * SupervisorJob keeps one failed write coroutine from cancelling the others launched on this
     * scope.
     */
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    internal var data: DeviceData? = null
    internal val _dataFlow = MutableStateFlow<DeviceData?>(null)
    internal var dataBuilder: DeviceData.Builder? = null
    internal var isLoading = false
    internal val _isLoadingState = MutableStateFlow(false)
    internal val _loadingProgress = MutableStateFlow(LoadingProgress())
    internal val _lastMeasure = MutableStateFlow<LastMeasure?>(null)

    private val _pendingHazardLatchAlert = MutableStateFlow<HazardLatchAlert?>(null)

    /** Запрос открыть вкладку нарушений в отчётах. */
    private val _reportFocusViolationsTab = MutableStateFlow(false)
    val reportFocusViolationsTab: StateFlow<Boolean> = _reportFocusViolationsTab.asStateFlow()

    internal val dataCacheBySelection = LinkedHashMap<String, DeviceData>()
    internal var hostSessionDataDeviceSerial: Int? = null
    private var lastConfigWriteError: String? = null

    fun dismissHazardLatchAlert() {
        _pendingHazardLatchAlert.value = null
    }

    fun requestReportViolationsTab() {
        _reportFocusViolationsTab.value = true
    }

    /**
     * Returns true at most once per request, because the flag is reset here so the violations tab
     * opens only once.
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
        // Without a device, or for a non-EXID device, the chart thresholds are left as they are.
        val d = getDevice() ?: return
        if (!d.supportsLegacyHazardExid()) return
        setChartViolationThresholds(DeviceHazardCodec.toUiHazardThresholds(d.config, d.type))
    }

    /**
     * Обновляет [HazardLatchAlert]: при сработке AL текст берётся из [HazardLatchAnalyzer]
     * по последней сессии, иначе уведомление сбрасывается.
     */
    fun refreshHazardLatchAlert(lang: AppLanguage = UiLanguagePrefs.language()) {
        val d = getDevice()
        // The alert is cleared unless an EXID device has at least one latched hazard (Lo or Hi).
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
        // The brief text is null when the analyzer finds no session result, but the latch flags
        // are still reported.
        _pendingHazardLatchAlert.value = HazardLatchAlert(
            d.config.hazardTriggeredLo,
            d.config.hazardTriggeredHi,
            analysis?.let { HazardLatchAnalyzer.formatDialogBrief(it, lang) }
        )
    }

    /**
     * Resets every host-side measurement cache, including the flows, so observers receive null.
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
        val dev = getDevice() ?: return
        // The status is read from the device first, so a device already in OFF gets no command.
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
            // The local status is set to OFF without reading it back from the device.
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
        val dev = getDevice()
        // Only the A variant with clearSessions takes the clearing path; every other case falls
        // through to the latch-only write.
        if (clearSessions && dev?.isHazardLoggerAVariant == true) {
            scope.launch(Dispatchers.Default) {
                var ok = false
                try {
                    isLoading = true
                    _isLoadingState.value = true
                    ok = writeHazardConfigWithSessionClearBlocking()
                } catch (e: Exception) {
                    AppLogger.error("Hazard", "writeHazardConfigWithSessionClear", e)
                    lastConfigWriteError = e.message
                } finally {
                    isLoading = false
                    _isLoadingState.value = false
                    _loadingProgress.value = LoadingProgress()
                    withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
                }
            }
            return
        }
        scope.launch {
            val ok =
                runCatching {
                    writeHazardConfigLatchOnlyBlocking()
                }.getOrDefault(false)
            withContext(Dispatchers.Main) { onFinished?.invoke(ok) }
        }
    }

    private suspend fun writeHazardConfigLatchOnlyBlocking(): Boolean {
        // The reason is stored in lastConfigWriteError and no USB write is attempted.
        if (!isConfigWriteAllowed()) {
            lastConfigWriteError = tr(
                "\u0417\u0430\u043f\u0438\u0441\u044c \u043a\u043e\u043d\u0444\u0438\u0433\u0443\u0440\u0430\u0446\u0438\u0438 \u0441 \u044d\u0442\u043e\u0439 \u043f\u043b\u0430\u0442\u0444\u043e\u0440\u043c\u044b " +
                    "\u0437\u0430\u043f\u0440\u0435\u0449\u0435\u043d\u0430 (\u0438\u043c\u044f \u0441 '#').",
                "Configuration writing from this platform is forbidden (name starts with '#')."
            )
            return false
        }
        return if (writeConfig()) {
            // The alert is refreshed only after a successful write, so it reflects the new latch
            // state.
            refreshHazardLatchAlert()
            true
        } else {
            false
        }
    }

    companion object
}
