package com.garvimex.hid

import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.LegacyAdjustVerify
import com.garvimex.device.hidFileCtrlParamWireBytes
import com.garvimex.logging.AppLogger
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Class for managing USB-connected device operations.
 * Handles device initialization, data loading, and configuration.
 */
class DeviceManager : DeviceServiceDelegate {

    private var lastConfigWriteError: String? = null

    fun getStatus() {
        val report = makeReport(UsbCommands.GET_STATUS)
        val statusBytes = perform(report)
        val status = Device.Builder.parseDeviceStatus(statusBytes)
        AppLogger.debug("Device", "Update device status: $status")
        device?.updateStatus(status)
    }

    fun isConfigWriteAllowed(): Boolean {
        val dev = device ?: return true
        return !(currentPlatform == Platform.ANDROID && dev.config.name.startsWith("#"))
    }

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
        // Payload goes out in 56-byte reports. The offset and count are each sent as one byte, so
        // only their low 8 bits reach the device. A 200-byte payload is sent at offsets 0, 56, 112
        // and 144, with counts 56, 56, 56 and 32.
        val chunkSize = 56
        for (i in payload.indices step chunkSize) {
            val size = minOf(chunkSize, payload.size - i)
            val report = buildList {
                add(UsbCommands.WRT_CONFIG.value)
                // On Windows an extra zero byte follows the command, which moves offset, count and
                // data one position later in the report.
                if (currentPlatform == Platform.WINDOWS) {
                    add(0x00.toByte())
                }
                add(i.toByte())
                add(size.toByte())
                addAll(payload.slice(i..< i + size))
            }
            perform(report)
        }
        // The adjustment block is read back after writing. The first 3 bytes are dropped before
        // the CRC check, and only the remaining block is verified.
        val adjustWithCrc = readAdjustPayload()
        val adjust = adjustWithCrc.drop(3).toByteArray()
        if (!LegacyAdjustVerify.calibrBlockCrcOk(dev.type, adjust)) {
            lastConfigWriteError = LegacyAdjustVerify.describeCrcFailure(dev.type, adjust)
            AppLogger.warn("Config", "writeConfig: ${lastConfigWriteError}")
            return false
        }
        // A CRC pass alone does not return true. The device object must also be rebuilt from the
        // fresh adjustment data.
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
        // The rebuilt device does not carry the old status, so it is copied over before replacing
        // the device.
        updated.updateStatus(dev.status)
        device = updated
        // Cached sessions, data and the last measure were derived from the old device, so they are
        // cleared and then reloaded.
        dataCacheBySelection.clear()
        hostSessionDataDeviceSerial = null
        data = null
        _dataFlow.value = null
        _lastMeasure.value = null
        refreshLastMeasure()
        return true
    }

    fun writeAdjust(payload: ByteArray): Boolean {
        if (!isConfigWriteAllowed()) return false
        val dev = device ?: return false
        // Adjustment is written only while the device status is OFF. An empty payload is also
        // rejected, so nothing is sent.
        if (dev.status != DeviceStatus.OFF) {
            return false
        }
        if (payload.isEmpty()) return false
        val chunkSize = 56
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

    fun getFullInfo() {
        // Only one full-info load runs at a time. A new call cancels the previous one.
        fullInfoJob?.cancel()
        fullInfoJob = scope.launch {
            try {
                getFullInfoSuspend()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the cancelled job ends as cancelled instead of being
                // logged as a failure.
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
        try {
            val loadedDevice = withContext(Dispatchers.Default) {
                val builder = Device.Builder(perform(makeReport(UsbCommands.GET_DEVICE_TYPE)))
                builder.parseSerialNumber(perform(makeReport(UsbCommands.GET_SERIAL_NUMBER)))
                builder.parseSoftVersion(perform(makeReport(UsbCommands.GET_FIRMWARE_VERSION)))
                builder.parseStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                builder.parseAdjust(readAdjustPayload())
                // Loop over protocol pages until the builder reports enough config bytes.
                var currentOffset = 0
                // 256 is the upper bound until the builder knows the real size. If it expects 100
                // bytes, 56 are read at offset 0, then 44 at offset 56, and the loop stops at 100.
                var rawSize = 256
                while (currentOffset < rawSize) {
                    val remaining = rawSize - currentOffset
                    val chunkSize = minOf(remaining, 56)
                    builder.parseConfig(
                        perform(
                            makeReport(
                                UsbCommands.GET_CONFIG,
                                chunkSize,
                                currentOffset
                            )
                        )
                    )
                    rawSize = minOf(256, builder.getRawSizeExpected())
                    currentOffset += chunkSize
                }
                builder.build()
            }
            device = loadedDevice
            DeviceService.getActiveHidPath()?.let { path ->
                device?.let { dev ->
                    val modelRaw = dev.name.trim().ifEmpty { dev.typeTitle }
                    val label = "$modelRaw · SN ${dev.serialNumber}"
                    // A later connect on the same path replaces its earlier label.
                    _usbPathSerialHints.value = _usbPathSerialHints.value + (path to label)
                }
            }
            // The let yields null when there is no device, so the comparison with true treats that
            // case as false.
            val needLegacyNonOffPrompt = device?.let { dev ->
                dev.status != DeviceStatus.OFF &&
                    !legacyNormalizeInProgress &&
                    !legacyAutoNormalizeSuppressed() &&
                    !legacyNonOffUserChoseKeepSessions
            } == true
            if (needLegacyNonOffPrompt) {
                val dev = device
                if (dev != null && _pendingLegacyNonOffDecision.value == null) {
                    val modelRaw = dev.name.trim().ifEmpty { dev.typeTitle }
                    _pendingLegacyNonOffDecision.value =
                        LegacyNonOffDecision(dev.status, modelRaw)
                }
                // Session loading is skipped until the user decides, but the finally block still
                // clears the loading state.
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
        // Without a connected device no load is started.
        val dev = device ?: return
        scope.launch {
            loadSessionsDataImpl(
                withData = withData,
                selectedSessionIndexes = selectedSessionIndexes,
                forceRefresh = forceRefresh,
            )
        }
    }

}
