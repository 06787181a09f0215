package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.LastMeasure
import com.garvimex.device.data.SessionInfo
import com.garvimex.logging.AppLogger
import com.garvimex.reports.EclPhysicalToRawEncoder
import com.garvimex.reports.HazardThreshold
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * Состояние устройства и сессий; обработка событий подключения HID.
 */
class DeviceManager(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Default),
) : DeviceServiceDelegate {
    /**
     * While this is true, a disconnect keeps the state, and a connect skips the time request.
     */
    private var legacyNormalizeInProgress = false

    private var legacyNonOffUserChoseKeepSessions = false

    private var data: DeviceData? = null
    private val _dataFlow = MutableStateFlow<DeviceData?>(null)
    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    private val _sessionsCount = MutableStateFlow(0)
    private val _lastMeasure = MutableStateFlow<LastMeasure?>(null)

    /** Пороги нарушений для графика. */
    private val _chartViolationThresholds = MutableStateFlow<List<HazardThreshold>>(emptyList())

    /** Кэш данных сессий по ключу выбора. */
    private val dataCacheBySelection = LinkedHashMap<String, DeviceData>()

    /** Серийник прибора, к которому относятся данные сессий хоста. */
    private var hostSessionDataDeviceSerial: Int? = null

    private val _usbHidPaths = MutableStateFlow<List<String>>(emptyList())

    /** USB-путь HID → серийник; при смене списка путей остаются только текущие пути. */
    private val _usbPathSerialHints = MutableStateFlow<Map<String, String>>(emptyMap())
    private val _activeUsbHidPath = MutableStateFlow<String?>(null)

    private fun encodeRawSession(device: Device, snapshot: DeviceData?, session: SessionInfo): ByteArray {
        // With no snapshot, no measures for the session, or a zero count, the result is an empty
        // array.
        if (snapshot == null) return ByteArray(0)
        val measures = snapshot.data[session]
            ?: snapshot.data.entries.firstOrNull { it.key == session }?.value
            ?: return ByteArray(0)
        if (measures.isEmpty()) return ByteArray(0)
        // Число измерений не больше длины самого короткого массива каналов.
        val maxFromArrays = measures.minOfOrNull { it.size } ?: 0
        // The session's own count is capped by the shortest channel array. For example, a count of
        // 100 with a shortest array of 80 gives 80. A negative count gives 0.
        val mCount = minOf(session.measuresCount.toInt(), maxFromArrays).coerceAtLeast(0)
        if (mCount == 0) return ByteArray(0)
        return EclPhysicalToRawEncoder.encodeSessionPayload(device, measures, mCount)
    }

    private fun makeDataReportsForRange(range: Pair<Long, Long>): List<List<Byte>> {
        // На Windows после кода команды идёт дополнительный нулевой байт.
        val additionalZeroBytesCount = if (currentPlatform == Platform.WINDOWS) 1 else 0
        val reports = mutableListOf<List<Byte>>()
        val sizeExpected = range.second - range.first
        var offset = 0L
        // Each GET_DATA report asks for at most 56 bytes, so a range of (100, 220) gives 120 bytes
        // as three reports: offsets 100, 156 and 212, with counts 56, 56 and 8. An empty or
        // inverted range gives no reports.
        while (offset < sizeExpected) {
            // Не более 56 байт на один запрос GET_DATA.
            val count = minOf(sizeExpected - offset, 56L)
            val memOffset = (offset + range.first).toInt()
            // The layout is the command byte, an optional zero byte, a 4-byte little-endian memory
            // offset and a 1-byte count: 6 bytes, or 7 on Windows.
            val bufferSize = 6 + additionalZeroBytesCount
            val bb = ByteBuffer.allocate(bufferSize).order(ByteOrder.LITTLE_ENDIAN)
            bb.put(UsbCommands.GET_DATA.value)
            if (additionalZeroBytesCount > 0) {
                bb.put(0.toByte())
            }
            bb.putInt(memOffset)
            // The count is never above 56, so it fits in one byte.
            bb.put(count.toInt().toByte())
            bb.flip()
            reports.add(bb.array().toList())
            offset += count
        }
        return reports
    }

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
        // Each new connection drops the earlier keep-sessions choice.
        legacyNonOffUserChoseKeepSessions = false
        _chartViolationThresholds.value = emptyList()
        // Вне нормализации legacy — отложенный запрос времени прибора.
        if (!legacyNormalizeInProgress) {
            // Device time is requested after 450 ms with force = true.
            scope.launch(Dispatchers.Default) {
                delay(450)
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
        getFullInfo()
    }

    companion object

    data class HazardLatchAlert(
        val triggeredLo: Boolean,
        val triggeredHi: Boolean,
        val summaryText: String?,
    )

    data class LegacyNonOffDecision(
        val status: DeviceStatus,
        val deviceName: String,
    )

}
