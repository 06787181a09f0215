package com.garvimex.hid

import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import kotlinx.coroutines.delay

class DeviceManager : DeviceServiceDelegate {

    companion object

    private suspend fun legacyMrYesPollGetStatusLoop(
        label: String,
        attempts: Int,
        pauseMs: Long
    ): DeviceStatus {
        // This placeholder is thrown only when attempts is zero or negative, because repeat then
        // never runs.
        var last: Exception = IllegalStateException("GET_STATUS")
        repeat(attempts) { attempt ->
            try {
                val st = Device.Builder.parseDeviceStatus(perform(makeReport(UsbCommands.GET_STATUS)))
                legacyMrYesLog("$label GET_STATUS ok (${attempt + 1}/$attempts)")
                return st
            } catch (e: Exception) {
                last = e
                // Logs only every eighth failure and the last one, so a 40-attempt series writes
                // at most five lines.
                if (attempt % 8 == 7 || attempt == attempts - 1) {
                    legacyMrYesLog("$label GET_STATUS ${attempt + 1}/$attempts: ${e.message}")
                }
                // Also pauses after the final failure, so an exhausted series ends with one extra
                // pause.
                delay(pauseMs)
            }
        }
        throw last
    }

    /**
     * Ждём стабильного соединения после ресета: до **~20 с** редких [GET_STATUS][UsbCommands.GET_STATUS],
     * при неуспехе — **~3.5 с** паузы, попытка обновить снимок в сервисе ([getFullInfoSuspend]) и ещё
     * серия [GET_STATUS][UsbCommands.GET_STATUS]. Если и она не удалась, но [getFullInfoSuspend] прошёл,
     * возвращаем [Device.status]; иначе бросаем ошибку первой серии опросов.
     */
    private suspend fun legacyMrYesAwaitStableConnectionPostReset(label: String): DeviceStatus {
        var last: Exception = IllegalStateException("GET_STATUS")
        try {
            // 40 × 500 ms is about 20 s of pauses, not counting request time.
            return legacyMrYesPollGetStatusLoop(label, attempts = 40, pauseMs = 500L)
        } catch (e: Exception) {
            last = e
            legacyMrYesLog("$label USB slow: pause + getFullInfoSuspend")
        }
        delay(3500L)
        val fullInfoOk = runCatching { getFullInfoSuspend() }
            .onFailure { e -> legacyMrYesLog("$label getFullInfoSuspend: $e") }
            .isSuccess
        // The second series' error is dropped, so a throw reports the first series' failure.
        try {
            return legacyMrYesPollGetStatusLoop(
                "$label-p2",
                attempts = 28,
                pauseMs = 700L
            )
        } catch (_: Exception) {
        }
        if (fullInfoOk) {
            device?.status?.let { st ->
                legacyMrYesLog("$label use device.status=$st after successful getFullInfo")
                return st
            }
        }
        throw last
    }

}
