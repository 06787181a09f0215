package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope

/**
 * Калибровка T1: смещение.
 *
 * Задаём **Tadj T1** (эталон). Читаем **одно** измерение **LastMeasure**, берём первое значение
 * (TEMP_T1). Новое смещение = Tadj − (TEMP_T1 / Калибр1_наклон − Калибр1_нол);
 * наклон T1 и коэффициенты T2 сохраняются.
 */
internal suspend fun CoroutineScope.calibrationT1Offset(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    messageState: MutableState<String?>,
    t1OffsetTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    // With no device the function returns silently; every later failure shows a dialog and stops
    // before anything is written.
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: run {
        showFailDialog(messageState, "Нет calibr_2pt.")
        return
    }
    val adj = d.adjust as? DeviceAdjustPT ?: run {
        showFailDialog(messageState, "Нет DeviceAdjustPT.")
        return
    }
    val offs = parseFloatText(t1OffsetTargetText.value) ?: run {
        showFailDialog(messageState, "Неверное Tadj T1 смещение")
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

    // udata holds the T1 zero at index 0 and the T1 slope at index 1. A missing slope defaults to
    // 1.
    val k1n = adj.udata.getOrNull(1) ?: 1f
    val k1z = adj.udata.getOrNull(0) ?: 0f
    // Float division by zero yields Infinity or NaN instead of throwing, so a zero slope is
    // rejected here.
    if (k1n == 0f) {
        showFailDialog(messageState, "T1 Наклон = 0")
        return
    }
    // Заводское значение T1: TEMP_T1 / Калибр1_наклон - Калибр1_нол
    val f1 = t1Raw.toFloat() / k1n - k1z

    // Example: raw 100, slope 2 and zero 1 give f1 = 49, so Tadj 50 gives a new zero of 1.
    val newK1z = (offs - f1)
    val k2z = adj.udata.getOrNull(2) ?: 0f
    val k2n = adj.udata.getOrNull(3) ?: 1f
    val newBlock = build2PtBlock(block0, newK1z, k1n, k2z, k2n)

    launchWrite(isOff, scope, messageState, manager, newBlock, "T1 смещение рассчитано")
}
