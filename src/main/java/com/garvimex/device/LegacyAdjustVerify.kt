package com.garvimex.device

import com.garvimex.device.adjust.DeviceAdjust
import com.garvimex.hid.Checksum

/**
 * Checks the adjust payload read back from the logger: for T, 2PT, K and P it must be at least N
 * bytes (16/38/30/79), byte 0 must be N and bytes N-2, N-1 must hold
 * `Checksum.fletcher16UsbLegacy(payload, N - 2)`, low byte first. Types without a payload pass.
 */
object LegacyAdjustVerify {
    fun calibrBlockCrcOk(type: DeviceType, adjust: ByteArray): Boolean {
        val n = DeviceAdjust.payloadSize(type) ?: return true
        if (adjust.size < n || (adjust[0].toInt() and 0xFF) != n) return false
        return storedSum(adjust, n) == Checksum.fletcher16UsbLegacy(adjust, n - 2)
    }

    fun describeCrcFailure(type: DeviceType, adjust: ByteArray): String {
        val n = DeviceAdjust.payloadSize(type) ?: return "Юстировка ${type.title}: проверка не требуется."
        if (adjust.size < n || (adjust[0].toInt() and 0xFF) != n) {
            return "Юстировка ${type.title}: ожидался блок $n байт, получено ${adjust.size} " +
                "(длина в блоке ${adjust.firstOrNull()?.toInt()?.and(0xFF) ?: 0})."
        }
        return "Юстировка ${type.title}: контрольная сумма блока 0x%04X не совпадает с расчётной 0x%04X."
            .format(storedSum(adjust, n), Checksum.fletcher16UsbLegacy(adjust, n - 2))
    }

    private fun storedSum(adjust: ByteArray, n: Int): Int =
        (adjust[n - 2].toInt() and 0xFF) or ((adjust[n - 1].toInt() and 0xFF) shl 8)
}
