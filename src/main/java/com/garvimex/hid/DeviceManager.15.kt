package com.garvimex.hid

import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.BatchBuilder
import com.garvimex.common.Platform
import com.garvimex.common.currentPlatform
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class DeviceManager : DeviceServiceDelegate {

    private val transport: DeviceTransport = createPlatformDeviceTransport()

    private var data: DeviceData? = null
    private val _dataFlow = MutableStateFlow<DeviceData?>(null)
    private var dataBuilder: DeviceData.Builder? = null
    private var isLoading: Boolean = false
    private val _isLoadingState = MutableStateFlow(false)
    private val _sessionsCount = MutableStateFlow(0)
    private val _sessionInfos = MutableStateFlow<List<SessionInfo>>(emptyList())
    private val _loadingProgress = MutableStateFlow(LoadingProgress())

    // Loaded data per session selection, oldest entries evicted first
    private val dataCacheBySelection = LinkedHashMap<String, DeviceData>()

    // Serial number of the device whose session data is currently held
    private var hostSessionDataDeviceSerial: Int? = null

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
            // Prior data is captured before `data` is overwritten, and only when loading with data
            // and without forceRefresh. Otherwise every selected session is read from the device
            // again.
            val priorDeviceDataForReuse = if (withData && !forceRefresh) data else null
            data = withContext(Dispatchers.Default) {
                val infos = readSessionInfos(device)
                _sessionInfos.value = infos
                // Without data, only the session index is refreshed and the current `data` is kept
                // as it is.
                if (!withData) return@withContext data
                // A null or empty selection means all sessions.
                val selected = if (selectedSessionIndexes.isNullOrEmpty()) {
                    infos
                } else {
                    infos.filterIndexed { index, _ -> index in selectedSessionIndexes }
                }
                val builder = DeviceData.Builder(device.adjust, selected)
                dataBuilder = builder
                // This filter both fills the builder with reused channels and keeps only the
                // sessions that still need a device read.
                val sessionsToRead = selected.filter { info ->
                    val reused = reusableSessionChannelsFrom(
                        priorDeviceDataForReuse,
                        device.serialNumber,
                        device.adjust,
                        info,
                    )
                    reused?.let { builder.setSessionData(info, it) }
                    reused == null
                }
                // getDeviceData reads `this.dataBuilder`, so the builder must be assigned first,
                // or nothing is read.
                getDeviceData(sessionsToRead)
                builder.build()
            }
            _dataFlow.value = data
            _sessionsCount.value = _sessionInfos.value.size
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
            // The loading flags and progress are reset even when reading throws or is cancelled.
            isLoading = false
            _isLoadingState.value = false
            _loadingProgress.value = LoadingProgress()
        }
    }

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
            // Each channel must hold between 1 and measuresCount values. A longer channel cannot
            // belong to this session.
            sz > 0 && sz <= expectedMeasures
        }
    }

    private fun reusableSessionChannelsFrom(
        prior: DeviceData?,
        deviceSerial: Int,
        deviceAdjust: DeviceAdjust,
        info: SessionInfo,
    ): List<DoubleArray>? {
        if (prior == null || !prior.hasData) return null
        if (prior.deviceType != deviceAdjust.deviceType) return null
        // Reuse is allowed only when the held data came from the same device serial recorded after
        // the last data load.
        if (hostSessionDataDeviceSerial != deviceSerial) return null
        val channels = prior.data[info] ?: return null
        return if (channelsMatchSession(deviceAdjust, info, channels)) channels else null
    }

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
                dataBuilder.updateFillSize(batchSize)
                readBytes += batchSize
                val clamped = readBytes.coerceAtMost(totalBytes)
                // Report progress at most every 2 KiB, and always at completion
                val shouldReport = clamped == totalBytes || clamped - lastReportedBytes >= 2048
                if (shouldReport) {
                    onProgress(idx, sessionsToRead.size, clamped, totalBytes)
                    lastReportedBytes = clamped
                }
            }
            builder.build { bytes -> dataBuilder.addSessionData(info, bytes) }
        }
    }

    private fun perform(report: List<Byte>): ByteArray {
        return transport.performReport(report)
    }

    private fun selectionKey(selectedSessionIndexes: Set<Int>?): String =
        if (selectedSessionIndexes.isNullOrEmpty()) {
            "ALL"
        } else {
            // Sorting makes {3,1} and {1,3} share the key "SEL:1,3".
            selectedSessionIndexes.toList().sorted().joinToString(",", prefix = "SEL:")
        }

    private fun putDataCache(key: String, value: DeviceData) {
        dataCacheBySelection[key] = value
        // The map keeps insertion order and re-putting an existing key does not move it, so the
        // oldest inserted selection is evicted once more than 8 are held.
        while (dataCacheBySelection.size > 8) {
            val firstKey = dataCacheBySelection.keys.firstOrNull() ?: break
            dataCacheBySelection.remove(firstKey)
        }
    }

    private fun readSessionInfos(device: Device): List<SessionInfo> {
        val infoBuilder = SessionInfo.Builder(device.type, device.config.period)
        var offset = 0
        var sizeExpected = 256
        // The index is read in chunks of at most 56 bytes. The expected size is re-read from the
        // builder after each chunk and capped at 256. For 256 bytes the offsets are 0, 56, 112,
        // 168 and 224, with a last count of 32.
        while (offset < sizeExpected) {
            val count = minOf(sizeExpected - offset, 56)
            infoBuilder.parseInfos(perform(makeReport(UsbCommands.GET_MFT, count, offset)))
            sizeExpected = minOf(256, infoBuilder.rawSizeExpected)
            offset += count
        }
        return infoBuilder.build()
    }

    private fun readAdjustPayload(): ByteArray {
        val payload = mutableListOf<Byte>()
        var sizeExpected = 256
        var offset = 0
        while (offset < sizeExpected) {
            val count = minOf(sizeExpected - offset, 56)
            val response = perform(makeReport(UsbCommands.GET_ADJUST, count, offset))
            // Byte 2 of the response holds the chunk length, the chunk starts at byte 3
            val chunkSize = response.getOrNull(2)?.toInt()?.and(0xFF) ?: 0
            if (chunkSize <= 0) break
            val start = 3
            val end = (start + chunkSize).coerceAtMost(response.size)
            payload.addAll(response.slice(start until end))
            if (payload.isNotEmpty()) {
                // The first payload byte is the total adjust size
                sizeExpected = minOf(256, payload.first().toInt() and 0xFF)
            }
            offset += count
        }
        // The size is capped at 255 so it fits the single length byte in the header.
        val size = payload.size.coerceAtMost(255)
        // The result has two zero bytes, then the length byte, then the payload, so the payload
        // starts at byte 3.
        return byteArrayOf(0, 0, size.toByte()) + payload.take(size).toByteArray()
    }

    private fun makeReport(command: UsbCommands): List<Byte> {
        return listOf(command.value)
    }

    private fun makeReport(command: UsbCommands, count: Int, offset: Int = 0): List<Byte> {
        val data = mutableListOf(command.value)
        // On Windows a zero byte follows the command, which moves offset and count one position
        // later.
        if (currentPlatform == Platform.WINDOWS) {
            data.add(0)
        }
        // Offset and count are truncated to one byte each. Offsets here reach at most 224 and
        // counts at most 56.
        data.add(offset.toByte())
        data.add(count.toByte())
        return data.toList()
    }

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
        // The checksum covers bytes 0 to 253 and is stored low byte first in bytes 254 and 255.
        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()
        var offset = 0
        while (offset < 256) {
            val count = minOf(56, 256 - offset)
            val chunk = mft.copyOfRange(offset, offset + count)
            perform(makeWriteReport(UsbCommands.SET_MFT, count, offset, chunk))
            offset += count
        }
    }

    private fun eraseFlashLikeLegacy() {
        perform(makeReport(UsbCommands.RESET_DATA, 1, 2))
    }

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
        // 21 entries of 12 bytes after the 2-byte header end at byte 254, just before the
        // checksum.
        val count = minOf(sessions.size, 21)
        mft[1] = count.toByte()
        for (i in 0 until count) {
            val s = sessions[i]
            val base = 2 + i * 12
            // A session without ranges writes start 0 and end -1, which is stored as FF FF FF FF.
            val firstRange = s.addressRanges.firstOrNull() ?: (0L to 0L)
            val adrbeg = firstRange.first
            // Both branches use the last range's exclusive end minus one, which gives an inclusive
            // end address.
            val adrend = if (s.addressRanges.size == 1) {
                firstRange.second - 1L
            } else {
                s.addressRanges.last().second - 1L
            }
            writeUInt32LE(mft, base, adrbeg)
            writeUInt32LE(mft, base + 4, adrend)
            writeUInt32LE(mft, base + 8, s.startDateTime.epochSecond)
        }
        val crc = Checksum.fletcher16UsbLegacy(mft, 254)
        mft[254] = (crc and 0xFF).toByte()
        mft[255] = ((crc shr 8) and 0xFF).toByte()
        return mft
    }

    /**
     * Values are written lowest byte first. Bits above 32 are dropped.
     */
    private fun writeUInt32LE(dst: ByteArray, offset: Int, value: Long) {
        dst[offset] = (value and 0xFF).toByte()
        dst[offset + 1] = ((value shr 8) and 0xFF).toByte()
        dst[offset + 2] = ((value shr 16) and 0xFF).toByte()
        dst[offset + 3] = ((value shr 24) and 0xFF).toByte()
    }
}
