/*
 * Represents a logger either built directly from ECL data through fromEcl, which fills in missing
 * adjust and firmware bytes with defaults, or assembled by Builder from a series of response
 * packets. Builder reads type and flags from its constructor buffer, then its parse methods fill
 * in serial number, firmware, status, adjust data and config. Config can arrive in several chunks,
 * and filled becomes true once enough bytes are collected. Both paths derive the legacy
 * calibration block from the same adjust payload. Status and config can only be changed from
 * inside Device.
 */
package com.garvimex.device

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import com.garvimex.common.makeShort
import com.garvimex.device.adjust.DeviceAdjust

class Device private constructor(
    val type: DeviceType,
    val flags: DeviceFlags,
    val serialNumber: Int,
    private val rawFirmwareVersion: String,
    val adjust: DeviceAdjust,
    status: DeviceStatus,
    config: DeviceConfig,
    private val eclFirmwareRawFour: ByteArray,
    private val eclLegacyCalibrBlockRaw: ByteArray?,
) {
    companion object {
        /** Device types that use the legacy hazard EXID format. */
        internal val LEGACY_HAZARD_EXID_TYPES =
            setOf(DeviceType.ECLERK_M_T, DeviceType.ECLERK_M_2PT, DeviceType.ECLERK_M_RHT)

        /**
         * Builds a [Device] from ECL data, using defaults for a missing adjust payload or short firmware bytes.
         */
        fun fromEcl(
            type: DeviceType,
            serialNumber: Int,
            config: DeviceConfig,
            adjustPayload: ByteArray? = null,
            subtypeForFlags: Byte = 0,
            exidForFlags: Short = 0,
            firmwareFour: ByteArray = ByteArray(4) { '0'.code.toByte() },
        ): Device {
            val flags = DeviceFlags(subtypeForFlags, exidForFlags)
            val adjBytes = adjustPayload ?: defaultEclAdjustPayload(type)
            val defaultAdjust = DeviceAdjust.createDeviceAdjust(type, flags, adjBytes)
            // A firmware array shorter than four bytes is replaced by four '0' bytes, and a longer
            // one is cut to its first four.
            val fw =
                if (firmwareFour.size >= 4) firmwareFour.copyOf(4) else ByteArray(4) { '0'.code.toByte() }
            // The padding keeps the string at four characters, so firmwareVersion can read indexes
            // 0 and 1.
            val fwStr =
                fw.toString(Charsets.US_ASCII).take(4).padEnd(4, '0')
            return Device(
                type = type,
                flags = flags,
                serialNumber = serialNumber,
                rawFirmwareVersion = fwStr,
                adjust = defaultAdjust,
                status = DeviceStatus.UNKNOWN,
                config = config,
                eclFirmwareRawFour = fw,
                eclLegacyCalibrBlockRaw = legacyCalibrBlockForEcl(type, adjBytes),
            )
        }

        /**
         * Builds a zero-filled payload whose first byte holds its own length, so ECLERK_M_T gets
         * 16 bytes with [0] = 16. Types not listed get an empty array.
         */
        private fun defaultEclAdjustPayload(type: DeviceType): ByteArray {
            return when (type) {
                DeviceType.ECLERK_M_T -> ByteArray(16).apply { this[0] = 16 }
                DeviceType.ECLERK_M_2PT -> ByteArray(38).apply { this[0] = 38 }
                DeviceType.ECLERK_M_K -> ByteArray(30).apply { this[0] = 30 }
                DeviceType.ECLERK_M_P -> ByteArray(79).apply { this[0] = 79 }
                else -> ByteArray(0)
            }
        }

        /**
         * Copies a fixed-length prefix only for the three listed types, and only when raw is long
         * enough. A 40-byte ECLERK_M_2PT payload yields its first 38 bytes, while a 30-byte one
         * yields null. ECLERK_M_T has a default payload but never gets a block.
         */
        private fun legacyCalibrBlockForEcl(type: DeviceType, raw: ByteArray?): ByteArray? {
            if (raw == null) return null
            return when (type) {
                DeviceType.ECLERK_M_2PT -> if (raw.size >= 38) raw.copyOf(38) else null
                DeviceType.ECLERK_M_K -> if (raw.size >= 30) raw.copyOf(30) else null
                DeviceType.ECLERK_M_P -> if (raw.size >= 79) raw.copyOf(79) else null
                else -> null
            }
        }
    }

    /**
     * Observable state, so the screens that show it redraw when DeviceManager changes it. It is
     * made in a snapshot of its own, so a composition that was already running can read a Device
     * built on another thread.
     */
    var status: DeviceStatus by Snapshot.withMutableSnapshot { mutableStateOf(status) }
        private set

    var config: DeviceConfig = config
        private set

    /**
     * Swaps the first two characters, so raw "1234" becomes "E2.1". The raw string must therefore
     * hold at least two characters.
     */
    val firmwareVersion: String = "E${rawFirmwareVersion[1]}.${rawFirmwareVersion[0]}"

    val typeTitle: String
        get() = buildString {
            append(type.title)
            // Suffixes are always added in this order, so a type titled "X" with both flags set
            // becomes "X-C-A".
            if (flags.extendedRange) append("-C")
            if (flags.supportHazard) append("-A")
        }

    /**
     * True if the device supports hazard and its type is one of [LEGACY_HAZARD_EXID_TYPES].
     */
    fun supportsLegacyHazardExid(): Boolean =
        flags.supportHazard && type in LEGACY_HAZARD_EXID_TYPES

    /** Alias for [supportsLegacyHazardExid]. */
    val isHazardLoggerAVariant: Boolean
        get() = supportsLegacyHazardExid()

    /**
     * Hazard-capable devices load all sessions on connect.
     */
    fun eagerLoadAllSessionsOnConnect(): Boolean = flags.supportHazard

    fun hasStartDelayFeature(): Boolean = flags.supportDelayedStart

    val name: String
        get() = config.name

    /**
     * Only the class can call the private setter, so this is the single way for outside code to
     * change status. The write goes through Compose state, which notifies any readers.
     */
    fun updateStatus(status: DeviceStatus) {
        this.status = status
    }

    /** Returns a copy of the four raw firmware bytes. */
    fun eclFirmwareFourBytes(): ByteArray = eclFirmwareRawFour.copyOf(4)

    /** Returns a copy of the legacy calibration block, or null if there is none. */
    fun eclLegacyCalibrBlock(): ByteArray? = eclLegacyCalibrBlockRaw?.copyOf()

    class Builder(
        typeBuffer: ByteArray,
    ) {
        companion object {
            /**
             * The status code is at index 2, but the packet must still be longer than three bytes.
             */
            fun parseDeviceStatus(bytes: ByteArray): DeviceStatus {
                require(bytes.size > 3)
                return DeviceStatus.fromByte(bytes[2])
            }
        }

        private var type: DeviceType = DeviceType.UNKNOWN
        private lateinit var flags: DeviceFlags
        private var serialNumber: Int = 0
        private var firmwareVersion: String = ""
        private var firmwareRawFour: ByteArray = ByteArray(4) { '0'.code.toByte() }
        private var status: DeviceStatus = DeviceStatus.UNKNOWN
        private lateinit var adjust: DeviceAdjust

        /** Adjust payload without its header, kept for the ECL legacy calibr block. */
        private var lastAdjustPayloadBytes: ByteArray? = null
        private val rawData: MutableList<Byte> = mutableListOf()
        private lateinit var config: DeviceConfig

        // Depends on type and flags, which are both set in init, so this value is fixed for the
        // builder's life.
        val rawSizeExpected: Int
            get() = hidFileCtrlParamWireBytes(type, flags)

        var filled: Boolean = false
            private set

        init {
            parseTypeAndFlags(typeBuffer)
        }

        fun parseTypeAndFlags(bytes: ByteArray) {
            // Layout: [2] is the type, [3] is the subtype, and [4] and [5] form exid, with index 5
            // passed to makeShort first.
            require(bytes.size > 5)
            type = DeviceType.fromByte(bytes[2])
            flags = DeviceFlags(
                subtype = bytes[3],
                exid = makeShort(bytes[5], bytes[4]),
            )
        }

        fun parseSerialNumber(bytes: ByteArray) {
            require(bytes.size > 8)
            // A marker of 1 at [3] means each serial byte is a binary value shifted by 8 bits. Any
            // other marker means each byte is an ASCII hex digit shifted by 4 bits.
            val isAsciiFormat = bytes[3].toInt() != 1
            val shiftMultiplier = if (isAsciiFormat) 4 else 8
            // Indexes run from least to most significant. In ASCII form, bytes 8, 6, 4, 2 =
            // '5','A','0','1' give 5 + (10 shl 4) + (0 shl 8) + (1 shl 12) = 4261. In binary form
            // 0x01, 0x02, 0, 0 gives 513, and a byte 2 of 0x80 or more gives a negative Int.
            val serialIndexes = listOf(8, 6, 4, 2)
            var digits = serialIndexes.map { i -> bytes[i].toInt() and 0xFF }
            // ASCII hex digits are turned into their numeric values
            if (isAsciiFormat) {
                digits = digits.map(::asciiCodeToInt)
            }
            serialNumber =
                digits
                    .mapIndexed { i, d -> d shl (i * shiftMultiplier) }
                    .sum()
        }

        // Only '0'-'9' and uppercase 'A'-'F' are decoded, so lowercase letters and any other code
        // count as 0.
        private fun asciiCodeToInt(n: Int): Int = when (n) {
            in 0x30..0x39 -> n - 0x30
            in 0x41..0x46 -> n - 0x41 + 10
            else -> 0
        }

        // The same four bytes are kept twice: as text for firmwareVersion, and as raw bytes for
        // the ECL copy.
        fun parseSoftVersion(bytes: ByteArray) {
            require(bytes.size > 5)
            firmwareVersion = bytes.slice(2..5).toByteArray().toString(Charsets.UTF_8)
            firmwareRawFour = bytes.copyOfRange(2, 6)
        }

        fun parseStatus(bytes: ByteArray) {
            status = parseDeviceStatus(bytes)
        }

        fun parseAdjust(bytes: ByteArray) {
            // Strips the three-byte header. The stored payload later feeds legacyCalibrBlockForEcl
            // in build.
            val adjustDataBuffer = bytes.drop(3).toByteArray()
            lastAdjustPayloadBytes = adjustDataBuffer
            adjust = DeviceAdjust.createDeviceAdjust(type, flags, adjustDataBuffer)
        }

        fun parseConfig(bytes: ByteArray) {
            // [2] = chunk size, data starts at [3]
            val paramsBufferSize = bytes[2].toInt()
            val configStart = 3
            val configEnd = configStart + paramsBufferSize - 1
            require(configEnd < bytes.size)
            require(configStart <= configEnd)
            
            // Collect chunk from current packet
            val chunk = bytes.slice(configStart..configEnd)
            rawData.addAll(chunk)
            
            // Wait until the full config has been received
            if (rawData.size < rawSizeExpected) {
                return
            }
            
            val fullRawData = rawData.toByteArray()
            config = DeviceConfig(
                rawData = fullRawData,
                paramKind = DeviceConfigParamKind.forLiveDevice(type, flags),
            )
            filled = true
        }

        // flags, adjust and config are lateinit, so this call throws unless parseAdjust and a
        // completing parseConfig have both run first.
        fun build(): Device {
            // The copy keeps the Device's array separate from the builder's.
            val fwCopy = firmwareRawFour.copyOf(4)
            return Device(
                type = type,
                flags = flags,
                serialNumber = serialNumber,
                rawFirmwareVersion = firmwareVersion,
                adjust = adjust,
                status = status,
                config = config,
                eclFirmwareRawFour = fwCopy,
                eclLegacyCalibrBlockRaw = legacyCalibrBlockForEcl(type, lastAdjustPayloadBytes),
            )
        }
    }
}
