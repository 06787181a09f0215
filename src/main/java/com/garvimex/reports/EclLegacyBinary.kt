package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceType
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The .ecl file: `payload ‖ u32 CRC-32 of payload ‖ u32 14121988` (bytes 04 7C D7 00), all LE.
 *
 * Payload:
 * - header ([writeHeader], [HEADER_BYTES] + L): 4 ASCII "ECLM", 1 byte version 1, 1 byte device
 *   type code, 1 byte subtype, u16 exid, u32 serial, 4 ASCII firmware bytes, u16 config length L,
 *   then the L config bytes (the config blob, 48 or 64 bytes);
 * - the 256-byte MFT (session table, as on the logger);
 * - the calibr block ([writeCalibrBlockAfterMft]): the adjust payload, 38 bytes for 2PT, 30 for
 *   K, 79 for P, nothing for other types;
 * - u32 N, then N × (u32 length + that many bytes of records, [EclPhysicalToRawEncoder]).
 *
 * The CRC-32 is the one of java.util.zip.CRC32 (reflected 0xEDB88320, init and xorout ~0).
 */
object EclLegacyBinary {
    const val MAGIC = "ECLM"
    const val VERSION = 1
    const val HEADER_BYTES = 19
    const val TRAILER_MARKER = 14121988

    fun writeHeader(dos: DataOutputStream, dev: Device, cfgBytes: ByteArray) {
        val bb = ByteBuffer.allocate(HEADER_BYTES).order(ByteOrder.LITTLE_ENDIAN)
        bb.put(MAGIC.toByteArray(Charsets.US_ASCII))
        bb.put(VERSION.toByte())
        bb.put(dev.type.code)
        bb.put(dev.flags.legacyFileSubtypeByte)
        bb.putShort(dev.flags.legacyFileExidShort)
        bb.putInt(dev.serialNumber)
        bb.put(dev.eclFirmwareFourBytes())
        bb.putShort(cfgBytes.size.toShort())
        dos.write(bb.array())
        dos.write(cfgBytes)
    }

    /** Writes the calibr block of [dev] cut or zero-padded to the size its type keeps. */
    fun writeCalibrBlockAfterMft(dos: DataOutputStream, dev: Device) {
        val size = calibrBlockSize(dev.type)
        if (size > 0) dos.write((dev.eclLegacyCalibrBlock() ?: ByteArray(0)).copyOf(size))
    }

    internal fun calibrBlockSize(type: DeviceType): Int = when (type) {
        DeviceType.ECLERK_M_2PT -> 38
        DeviceType.ECLERK_M_K -> 30
        DeviceType.ECLERK_M_P -> 79
        else -> 0
    }
}
