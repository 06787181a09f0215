package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.getCurrentPlatform
import com.garvimex.common.instantToDeviceEpochSeconds
import com.garvimex.device.Device
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclLegacyBinary
import com.garvimex.reports.HazardThreshold
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Owns HID session state for one transport. Reads and writes device time, saves ECL files, and
 * resets every published flow when the device goes away.
 */
class DeviceManager(private val transport: DeviceTransport) : DeviceServiceDelegate {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private var legacyNormalizeInProgress: Boolean = false
    private val _pendingLegacyNonOffDecision = MutableStateFlow<LegacyNonOffDecision?>(null)
    private var legacyNonOffUserChoseKeepSessions: Boolean = false

    internal val _dataFlow = MutableStateFlow<DeviceData?>(null)
    internal var dataBuilder: DeviceData.Builder? = null
    internal val _sessionsCount = MutableStateFlow(0)
    internal val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    internal val _loadingProgress = MutableStateFlow(LoadingProgress())
    internal val _lastMeasure = MutableStateFlow<LastMeasure?>(null)

    private var onlineLifecycleJob: Job? = null
    private var lastOnlineStopRequestedOff: Boolean = false

    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())

    private val _deviceTime = MutableStateFlow<Instant?>(null)

    internal var data: DeviceData? = null

    /**
     * Кэш данных по выбранной сессии.
     */
    internal val dataCacheBySelection = LinkedHashMap<String, DeviceData>()

    internal var hostSessionDataDeviceSerial: Int? = null

    private val _offlineDevice = MutableStateFlow<Device?>(null)

    private val _offlineEclFileName = MutableStateFlow<String?>(null)

    private val _usbHidPaths = MutableStateFlow<List<String>>(emptyList())
    private val _activeUsbHidPath = MutableStateFlow<String?>(null)

    companion object

    private fun readAllDataSnapshot(dev: Device): DeviceData? = runCatching {
        val sessions = readSessionInfos(dev)
        // This returns from readAllDataSnapshot, not just the lambda, so with no sessions the
        // builder is never created.
        if (sessions.isEmpty()) return null

        dataBuilder = DeviceData.Builder(
            dev.adjust,
            sessions,
        )
        getDeviceData(sessions)
        // The builder is cleared after build and again on failure, so no half-filled builder
        // outlives one snapshot.
        dataBuilder?.build().also { dataBuilder = null }
    }.onFailure { err ->
        AppLogger.warn("DeviceData", "readAllDataSnapshot error: $err", err)
        dataBuilder = null
    }.getOrNull()

    /** Сохраняет устройство в файл в формате ECL. */
    fun saveEclConfig(file: File): Boolean {
        // A connected device wins over an opened ECL file. With neither there is nothing to save.
        val dev = device ?: _offlineDevice.value ?: return false
        return try {
            val mem = data
            // The device is read again only when it is connected and memory holds no data. If that
            // read fails or finds no sessions, the in-memory data is used.
            val snapshot = if (device != null && (mem == null || !mem.hasData)) {
                readAllDataSnapshot(dev) ?: mem
            } else {
                mem
            }
            val cfgBytes = dev.getConfig()
                .toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))
            val bos = ByteArrayOutputStream()
            val dos = DataOutputStream(bos)
            EclLegacyBinary.writeHeader(dos, dev, cfgBytes)
            val sessions = snapshot?.sessions ?: emptyList()
            dos.write(buildMft(sessions))
            EclLegacyBinary.writeCalibrBlockAfterMft(dos, dev)
            // The session count comes first, then each session as a 32-bit length followed by its
            // raw bytes.
            writeLE32(dos, sessions.size.toLong())
            sessions.forEach { s ->
                val raw = encodeRawSession(dev, snapshot, s)
                writeLE32(dos, raw.size.toLong())
                dos.write(raw)
            }
            // CRC32 полезной нагрузки и маркер 14121988, оба LE
            val payload = bos.toByteArray()
            // Reflected CRC-32 with polynomial 0xEDB88320, all-ones start and final inversion.
            // This is the same value java.util.zip.CRC32 gives. It covers only the payload, not
            // the 8-byte trailer.
            var crc = -1
            for (b in payload) {
                var v = (b.toInt() and 0xFF) xor (crc and 0xFF)
                repeat(8) { v = if (v and 1 != 0) (v ushr 1) xor 0xEDB88320.toInt() else v ushr 1 }
                crc = (crc ushr 8) xor v
            }
            crc = crc.inv()
            val trail = java.nio.ByteBuffer.allocate(8).order(java.nio.ByteOrder.LITTLE_ENDIAN)
            trail.putInt(crc)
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
        _offlineDevice.value = null
        _offlineEclFileName.value = null
    }

    fun stop() {
        // A failed disconnect is logged so the state reset still runs.
        runCatching { transport.disconnect() }.onFailure { AppLogger.warn("USB", "transport.disconnect in stop", it) }
        clearAndroidUsbPathState()
        resetDevice()
    }

    fun resetTransport() {
        runCatching {
            transport.disconnect()
            clearAndroidUsbPathState()
            // The order matters: path state is published only after connect succeeds. Any failure
            // stops the remaining steps.
            transport.connect()
            publishAndroidUsbPathState()
            didConnectDevice()
            getFullInfo()
        }.onFailure { AppLogger.warn("USB", "resetTransport failed", it) }
    }

    private fun publishAndroidUsbPathState() {
        // USB path state is kept only on Android. Other platforms leave these flows untouched.
        if (getCurrentPlatform() != Platform.ANDROID) return
        _usbHidPaths.value = listOf("android-usb://eclerk")
        _activeUsbHidPath.value = "android-usb://eclerk"
    }

    private fun clearAndroidUsbPathState() {
        if (getCurrentPlatform() != Platform.ANDROID) return
        _usbHidPaths.value = emptyList()
        _activeUsbHidPath.value = null
    }

    fun resetDevice() {
        // Monitoring is stopped before its lifecycle job is cancelled.
        stopOnlineMonitoring(false)
        onlineLifecycleJob?.cancel()
        onlineLifecycleJob = null
        lastOnlineStopRequestedOff = false
        clearOnlineHistory()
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

    fun getDeviceTime(force: Boolean = false) {
        val dev = device ?: return
        // Без force не читаем время во время нормализации и тихого режима HID.
        if (!force && (legacyNormalizeInProgress || optionalHidReadsQuietActive())) return
        scope.launch(Dispatchers.Default) {
            try {
                val maxAttempts = 3
                var attempt = 0
                // Up to 3 reads. After a failed exchange the waits are 180 ms, then 340 ms, with
                // none after the last attempt. A reply that does not parse is retried at once.
                while (attempt < maxAttempts) {
                    val result = runCatching {
                        val resp = perform(makeReport(UsbCommands.TIME_GET))
                        val parsed = parseTimeGetInstantOrNull(resp)
                        if (parsed != null) {
                            _deviceTime.value = parsed
                            resetTimeGetFailureStreak()
                            // This ends the coroutine, so a successful read skips the self-heal
                            // below.
                            return@launch
                        }
                    }
                    // Пауза перед повтором только после ошибки обмена
                    if (result.isFailure && attempt < maxAttempts - 1) {
                        delay(180L + attempt * 160L)
                    }
                    attempt++
                }
                // All attempts failed. markTimeGetFailureAndNeedSelfHeal decides whether to reset
                // the service and try one more read after 900 ms.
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

    fun setDeviceTime() {
        scope.launch(Dispatchers.Default) {
            try {
                // The time is truncated to whole seconds.
                val epochSeconds = System.currentTimeMillis() / 1000L
                val now = Instant.ofEpochSecond(epochSeconds)
                val deviceEpoch = instantToDeviceEpochSeconds(now)
                val report = mutableListOf<Byte>(UsbCommands.TIME_SET.value)
                // Windows: after the command byte goes an extra zero byte.
                if (getCurrentPlatform() == Platform.WINDOWS) report.add(0)
                val bb = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN)
                // The device epoch is sent as the low 32 bits, little-endian.
                bb.putInt(deviceEpoch.toInt())
                report.addAll(bb.array().toList())
                perform(report)
                AppLogger.info("DeviceTime", "setDeviceTime OK epoch=$deviceEpoch")
                // force bypasses the normalization and quiet-mode guard, so the time just written
                // is read back.
                getDeviceTime(force = true)
            } catch (e: Exception) {
                AppLogger.warn("DeviceTime", "setDeviceTime error", e)
            }
        }
    }

}
