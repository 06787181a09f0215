/*
 * Writes an .ecl file in the same order the device manager saves it, imports it with EclImporter,
 * and checks that the device identity, configuration, adjustment data and session measurements
 * come back unchanged. The layout is: the header with the config payload, the MFT-like session
 * table, the calibration block, a session count, then each session's raw payload prefixed by its
 * length. A CRC32 of all of that follows, then one fixed trailing word. Finally, a single changed
 * byte must make the import fail.
 */
package com.garvimex.reports

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceConfigParamKind
import com.garvimex.device.DeviceType
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.device.adjust.adjustPayload
import com.garvimex.device.data.DeviceData
import com.garvimex.device.data.SessionInfo
import com.garvimex.device.data.buildMftLikeDeviceManager
import com.garvimex.device.hidFileCtrlParamWireBytes
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import java.util.zip.CRC32
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class EclRoundTripTest {
    private val start = Instant.parse("2026-02-01T00:00:00Z")

    /**
     * Writes v as a little-endian 32-bit value; only the low 32 bits are kept, so the CRC value,
     * held in a Long, fits.
     */
    private fun le32(v: Long) = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v.toInt()).array()

    /**
     * Packs each value as a little-endian 16-bit record; for example 0xFFFF becomes the short -1.
     */
    private fun records(vararg raw: Int): ByteArray =
        ByteBuffer.allocate(2 * raw.size).order(ByteOrder.LITTLE_ENDIAN).apply { raw.forEach { putShort(it.toShort()) } }.array()

    /** The file as DeviceManager.saveEclConfig writes it. */
    private fun writeLikeSaveEclConfig(dev: Device, snapshot: DeviceData): ByteArray {
        val cfgBytes = dev.config.toWritablePayload(hidFileCtrlParamWireBytes(dev.type, dev.flags))
        val bos = ByteArrayOutputStream()
        val dos = DataOutputStream(bos)
        EclLegacyBinary.writeHeader(dos, dev, cfgBytes)
        dos.write(buildMftLikeDeviceManager(snapshot.sessions))
        EclLegacyBinary.writeCalibrBlockAfterMft(dos, dev)
        dos.write(le32(snapshot.sessions.size.toLong()))
        snapshot.sessions.forEach { s ->
            val measures = snapshot.data.getValue(s)
            // Encodes no more values than the session declares or than its shortest channel holds;
            // session 1 declares 0, so it is written as an empty payload with length 0.
            val count = minOf(s.measuresCount.toInt(), measures.minOf { it.size })
            val raw = if (count == 0) ByteArray(0) else EclPhysicalToRawEncoder.encodeSessionPayload(dev, measures, count)
            dos.write(le32(raw.size.toLong()))
            dos.write(raw)
        }
        val payload = bos.toByteArray()
        // The checksum covers everything written before it; the last word lies outside it.
        return payload + le32(CRC32().apply { update(payload) }.value) + le32(14121988)
    }

    @Test
    fun fileWrittenLikeTheManagerIsImportedWithTheSameDeviceAndSessions() {
        val config = DeviceConfig(ByteArray(64), DeviceConfigParamKind.HAZARD).apply {
            name = "Морозильник 3"
            period = 0x1001E
            hazardLvlHi = 29815
        }
        val dev = Device.fromEcl(
            DeviceType.ECLERK_M_2PT, 4660, config,
            adjustPayload(38, 0.25f, 1.01f, -0.5f, 0.99f), 1, 3, "1203".toByteArray(),
        )
        // Session 1 starts and ends at the same instant with zero measures, so the round trip must
        // also keep an empty session.
        val sessions = listOf(
            SessionInfo(start, start.plusSeconds(60), 3, 12, listOf(0L to 12L)),
            SessionInfo(start.plusSeconds(3600), start.plusSeconds(3600), 0, 0, listOf(12L to 12L)),
        )
        val builder = DeviceData.Builder(dev.adjust, sessions)
        // Six raw 16-bit records for a session that declares 3 measures; how they map to channels
        // is decided by DeviceData.Builder.
        builder.parseData(sessions[0], records(25315, 29815, 0xFFFF, 27315, 30000, 20000))
        builder.parseData(sessions[1], ByteArray(0))
        val snapshot = builder.build()

        val file = File(createTempDirectory("ecl").toFile(), "a.ecl")
        file.writeBytes(writeLikeSaveEclConfig(dev, snapshot))
        val result = EclImporter.importAll(file)

        val back = result.device
        assertEquals(dev.type, back.type)
        assertEquals(4660, back.serialNumber)
        assertEquals(dev.flags, back.flags)
        assertEquals("EClerk-M-2Pt-C-A", back.typeTitle)
        assertEquals("E2.1", back.firmwareVersion)
        assertEquals("Морозильник 3", back.name)
        // The config is compared as its full 64-byte writable payload, so every field set above
        // must survive, not only the name.
        assertContentEquals(config.toWritablePayload(64), back.config.toWritablePayload(64))
        assertContentEquals((dev.adjust as DeviceAdjustPT).udata, (back.adjust as DeviceAdjustPT).udata)
        val data = result.data!!
        assertEquals(sessions, data.sessions)
        // Physical values are compared exactly for each channel after the raw encode and the
        // import's decode, so the encoder must invert the builder's conversion for these samples.
        snapshot.data.getValue(sessions[0]).zip(data.data.getValue(sessions[0])).forEach { (a, b) -> assertContentEquals(a, b) }
        assertEquals(0, data.data.getValue(sessions[1]).sumOf { it.size })

        val bytes = file.readBytes()
        // Changing the byte at offset 30 must make the import throw IOException instead of
        // returning altered data.
        bytes[30] = (bytes[30] + 1).toByte()
        file.writeBytes(bytes)
        assertFailsWith<IOException> { EclImporter.importAll(file) }
    }
}
