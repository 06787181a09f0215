package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope

/**
 * Калибровка T1: наклон.
 *
 * Задаём **Tadj T1** (эталон). Читаем **одно** измерение **LastMeasure**, берём первое значение
 * (TEMP_T1). Новый наклон = Tadj / (Фак1 + Калибр1_нол), где Фак1 = TEMP_T1 / Калибр1_наклон − Калибр1_нол;
 * смещение T1 и коэффициенты T2 сохраняются.
 */
internal suspend fun CoroutineScope.calibrationT1Slope(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    messageState: MutableState<String?>,
    t1SlopeTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: run {
        showFailDialog(messageState, "Нет calibr_2pt.")
        return
    }
    val adj = d.adjust as? DeviceAdjustPT ?: run {
        showFailDialog(messageState, "Нет DeviceAdjustPT.")
        return
    }
    val tadj = parseFloatText(t1SlopeTargetText.value) ?: run {
        showFailDialog(messageState, "Неверное Tadj T1 наклон")
        return
    }

    val last = manager.oneMeasureAndReadLastMeasure() ?: run {
        showFailDialog(messageState, "Не удалось измерение.")
        return
    }
    val t1Raw = last.values.getOrNull(0) ?: run {
        showFailDialog(messageState, "Нет T1 в измерении")
        return
    }

    // A missing slope defaults to 1 and a missing zero defaults to 0.
    val k1n = adj.udata.getOrNull(1) ?: 1f
    val k1z = adj.udata.getOrNull(0) ?: 0f
    if (k1n == 0f) {
        showFailDialog(messageState, "T1 Наклон = 0")
        return
    }
    // Заводское значение T1: TEMP_T1 / Калибр1_наклон - Калибр1_нол
    val f1 = t1Raw.toFloat() / k1n - k1z

    // Adding k1z back cancels the zero term, leaving t1Raw / k1n.
    val d1 = f1+k1z
    // Float division by zero yields Infinity instead of throwing, so it is checked explicitly.
    if (d1 == 0f) {
        showFailDialog(messageState, "Деление на 0 в формуле T1 наклона")
        return
    }
    // Example: raw 100 and slope 2 give d1 = 50, so Tadj 55 gives a new slope of 1.1.
    val newK1n = tadj / d1

    val k2z = adj.udata.getOrNull(2) ?: 0f
    val k2n = adj.udata.getOrNull(3) ?: 1f
    // Only the T1 slope changes. The T1 zero and both T2 coefficients go back as read.
    val newBlock = build2PtBlock(block0, k1z, newK1n, k2z, k2n)

    launchWrite(isOff, scope, messageState, manager, newBlock, "T1 наклон рассчитан")
}
