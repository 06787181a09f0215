/*
 * Reads a whole .ecl file into memory, checks its trailer and CRC-32, then parses the payload in
 * the order it was written: header, config, MFT, calibr block and session records. The device is
 * rebuilt first, because its adjust decodes the records and its config period times the sessions.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceFlags
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.CRC32

/** Reads an .ecl file ([EclLegacyBinary] describes the layout) back into a device and its data. */
object EclImporter {
    /** [data] is null when the file holds no sessions. */
    class ImportResult(val device: Device, val data: DeviceData?)

    fun importAll(file: File): ImportResult {
        val bytes = file.readBytes()
        /**
         * Anything shorter than the fixed header plus the 8-byte trailer throws before any buffer
         * read.
         */
        if (bytes.size < EclLegacyBinary.HEADER_BYTES + 8) throw IOException("ECL: file too short")
        val trailer = ByteBuffer.wrap(bytes, bytes.size - 8, 8).order(ByteOrder.LITTLE_ENDIAN)
        /**
         * The trailer holds the CRC first and the marker second, so these two int reads must stay
         * in this order.
         */
        val storedCrc = trailer.int.toLong() and 0xFFFFFFFFL
        if (trailer.int != EclLegacyBinary.TRAILER_MARKER) throw IOException("ECL: end marker missing")
        /**
         * The CRC covers every byte before the trailer.
         */
        val crc = CRC32().apply { update(bytes, 0, bytes.size - 8) }.value
        if (crc != storedCrc) throw IOException("ECL: CRC mismatch")

        /**
         * This buffer's limit stops before the trailer, so a length or count that runs past the
         * payload throws BufferUnderflowException instead of reading trailer bytes.
         */
        val bb = ByteBuffer.wrap(bytes, 0, bytes.size - 8).order(ByteOrder.LITTLE_ENDIAN)
        val magic = ByteArray(4).also { bb.get(it) }.toString(Charsets.US_ASCII)
        if (magic != EclLegacyBinary.MAGIC) throw IOException("ECL: unknown header")
        bb.get() // version
        val type = DeviceType.fromByte(bb.get())
        val subtype = bb.get()
        val exid = bb.short
        val serial = bb.int
        val firmware = ByteArray(4).also { bb.get(it) }
        val config = ByteArray(bb.short.toInt() and 0xFFFF).also { bb.get(it) }
        val mft = ByteArray(SessionInfo.Builder.MFT_SIZE).also { bb.get(it) }
        val block = ByteArray(EclLegacyBinary.calibrBlockSize(type)).also { bb.get(it) }

        val flags = DeviceFlags(subtype, exid)
        val deviceConfig = DeviceConfig(config, DeviceConfigParamKind.forLiveDevice(type, flags))
        // A block whose length byte does not match its size was written without calibration data.
        val adjust = block.takeIf { it.isNotEmpty() && (it[0].toInt() and 0xFF) == it.size }
        val device = Device.fromEcl(type, serial, deviceConfig, adjust, subtype, exid, firmware)

        /**
         * The low 16 bits of the period give the interval in seconds, as SessionInfo.Builder takes
         * them.
         */
        val sessions = SessionInfo.Builder.parseTable(mft, type, (deviceConfig.period and 0xFFFF).toLong())
        val count = bb.int
        val builder = DeviceData.Builder(device.adjust, sessions)
        /**
         * Record blocks pair with sessions by position; a block past the last session is still
         * read, which moves the buffer on, but it is dropped.
         */
        for (i in 0 until count) {
            val raw = ByteArray(bb.int).also { bb.get(it) }
            sessions.getOrNull(i)?.let { builder.parseData(it, raw) }
        }
        /**
         * Data is null whenever the MFT yields no sessions, even if record blocks were read.
         */
        return ImportResult(device, if (sessions.isEmpty()) null else builder.build())
    }
}
