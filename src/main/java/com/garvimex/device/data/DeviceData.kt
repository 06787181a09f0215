/*
 * Holds per-session measurement arrays decoded from raw device bytes. A Builder is created with a
 * DeviceAdjust and the session list. Callers report downloaded bytes through updateFillSize, pass
 * each session's bytes to parseData or already decoded channels to reuseParsedSession, and then
 * call build. Parsing reads little-endian unsigned 16-bit words, decodes them through
 * DeviceAdjust, stores one array per channel keyed by session, and advances the counters behind
 * both percent progress values. onlineSnapshot builds the container directly from channel arrays
 * after checking their lengths.
 */
package com.garvimex.device.data

import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.logging.AppLogger
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * Контейнер загруженных данных сессий устройства.
 *
 * [Builder] накапливает распарсенные данные сессий; [DeviceData] создаётся через [Builder.build]
 * или [onlineSnapshot].
 */
class DeviceData private constructor(
    deviceType: DeviceType,
    sessions: List<SessionInfo>,
    data: Map<SessionInfo, List<DoubleArray>>
) {
    val deviceType: DeviceType = deviceType
    val sessions: List<SessionInfo> = sessions.toList()
    /**
     * toMap makes a new map, so later writes to the builder's dataMap do not reach a built
     * instance.
     */
    val data: Map<SessionInfo, List<DoubleArray>> = data.toMap()
    /**
     * A session whose entry holds only empty arrays still counts here, unlike hasMeasurements.
     */
    val hasData: Boolean = data.isNotEmpty()

    /**
     * A session missing from the map gives false, and so does one whose channel arrays are all
     * empty.
     */
    fun hasMeasurements(session: SessionInfo): Boolean =
        (data[session]?.any { it.isNotEmpty() } == true)

    /**
     * Keeps the type and session list and swaps in the new map; session keys are not checked
     * against the list.
     */
    fun withDataMap(newData: Map<SessionInfo, List<DoubleArray>>): DeviceData =
        DeviceData(deviceType, sessions, newData)

    class Builder(
        val deviceAdjust: DeviceAdjust,
        val sessions: List<SessionInfo>
    ) {
        val scope = CoroutineScope(Dispatchers.Default)
        private val dataMap = mutableMapOf<SessionInfo, List<DoubleArray>>()
        // Sum of memorySize over all sessions, used as the denominator of both progress values.
        private val dataFullSize = sessions.fold(0L) { r, s -> r + s.memorySize }
        private var dataFillSize: Long = 0
        private var dataParsedSize: Long = 0
        // Example: 512 filled of 2048 gives 25. If the total is 0, 0/0 gives NaN, which converts
        // to 0.
        val loadProgress: Int
            get() = ((dataFillSize.toFloat() / dataFullSize) * 100f).toInt()

        val parsingProgress: Int
            get() = ((dataParsedSize.toFloat() / dataFullSize) * 100f).toInt()

        fun updateFillSize(delta: Long) {
            dataFillSize += delta
        }

        fun parseData(session: SessionInfo, bytes: ByteArray) {
            val bb = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // A channelsNumber of 0 selects the single-channel layout of one word per measurement.
            if (deviceAdjust.deviceType.channelsNumber == 0)
                parseOneChannelData(session, bb, bytes.size)
            else
                parseSeveralChannelData(session, bb, bytes.size)
        }

        /**
         * Сохранить ранее распарсенные каналы сессии без повторного разбора.
         */
        fun reuseParsedSession(info: SessionInfo, channels: List<DoubleArray>) {
            dataMap[info] = channels
            // Counts the session as fully loaded and fully parsed for progress.
            dataFillSize += info.memorySize
            dataParsedSize += info.memorySize
        }

        private fun parseOneChannelData(
            info: SessionInfo,
            bb: ByteBuffer,
            bytesSize: Int
        ) {
            val adjust = deviceAdjust
            val catalogCount = info.measuresCount.toInt()
            // Slots start as NaN, and any unread tail is cut off by trimChannelArrays.
            val measures = DoubleArray(catalogCount) { Double.NaN }
            var parsedCount = 0
            // Stops at the catalog count or when fewer than 2 bytes remain. Example: 7 bytes with
            // catalog 5 yields 3 values, and the odd byte is ignored.
            while (bb.remaining() >= 2 && parsedCount < catalogCount) {
                // The mask turns the signed short into an unsigned value from 0 to 65535.
                measures[parsedCount] = adjust.decode(bb.short.toInt() and 0xFFFF)
                dataParsedSize += 2
                parsedCount++
            }
            dataMap[info] = trimChannelArrays(listOf(measures), parsedCount)
            logParseDiagnostics(info, parsedCount, bytesSize)
        }

        private fun parseSeveralChannelData(
            info: SessionInfo,
            bb: ByteBuffer,
            bytesSize: Int
        ) {
            val adjust = deviceAdjust
            val catalogCount = info.measuresCount.toInt()
            val channels = adjust.deviceType.channelsNumber
            val measures = List(channels) { DoubleArray(catalogCount) { Double.NaN } }
            var parsedCount = 0
            // Only complete rows of one word per channel are read. Example: 3 channels and 10
            // bytes give one row and leave 4 bytes unread.
            while (bb.remaining() >= 2 * channels && parsedCount < catalogCount) {
                val measure = IntArray(channels)
                for (i in measure.indices) measure[i] = (bb.short.toInt() and 0xFFFF)
                val decoded = adjust.decode(measure)
                decoded.forEachIndexed { channelIndex, value ->
                    measures[channelIndex][parsedCount] = value
                }
                dataParsedSize += 2 * channels
                parsedCount++
            }
            dataMap[info] = trimChannelArrays(measures, parsedCount)
            logParseDiagnostics(info, parsedCount, bytesSize)
        }

        private fun trimChannelArrays(channels: List<DoubleArray>, parsedCount: Int): List<DoubleArray> {
            // With nothing parsed, each channel becomes an empty array, so hasMeasurements is
            // false for this session.
            if (parsedCount <= 0) return channels.map { DoubleArray(0) }
            return channels.map { channel ->
                if (channel.size == parsedCount) channel else channel.copyOf(parsedCount)
            }
        }

        private fun logParseDiagnostics(info: SessionInfo, parsedCount: Int, bytesSize: Int) {
            val catalogCount = info.measuresCount.toInt()
            // 1-based position in the session list, or -1 when the session is not in it.
            val sessionNo = sessions.indexOf(info).let { if (it >= 0) it + 1 else -1 }
            val tag = "DeviceData"
            val msg =
                "session=$sessionNo parsed=$parsedCount catalog=$catalogCount bytes=$bytesSize memory=${info.memorySize}"
            // A partial parse always warns; otherwise only ECLERK_M_WS sessions log at info level.
            when {
                parsedCount < catalogCount -> AppLogger.warn(tag, "partial parse: $msg")
                deviceAdjust.deviceType == DeviceType.ECLERK_M_WS ->
                    AppLogger.info(tag, "WS load: $msg")
            }
        }

        // The constructor copies dataMap, so parsing after build does not change the result.
        fun build(): DeviceData = DeviceData(deviceAdjust.deviceType, sessions, dataMap)
    }

    companion object {
        /**
         * Собрать [DeviceData] для online-снимка с устройства.
         */
        fun onlineSnapshot(
            deviceType: DeviceType,
            session: SessionInfo,
            perChannel: List<DoubleArray>
        ): DeviceData {
            // Requires at least one channel, each exactly measuresCount long; otherwise require
            // throws IllegalArgumentException.
            require(perChannel.isNotEmpty())
            val expected = session.measuresCount.toInt()
            require(perChannel.all { it.size == expected }) {
                "onlineSnapshot: размеры ${perChannel.map { it.size }}, ожидалось $expected"
            }
            return DeviceData(
                deviceType = deviceType,
                sessions = listOf(session),
                data = mapOf(session to perChannel)
            )
        }
    }
}
