package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope
import kotlin.math.abs

private suspend fun applyKIncline(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String>,
    kInclineTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock() ?: run {
        showFailDialog(message, "Нет calibr_k.")
        return
    }
    val adj = d.adjust as? DeviceAdjustK ?: run {
        showFailDialog(message, "Нет DeviceAdjustK.")
        return
    }
    val tAdj = parseFloatText(kInclineTargetText.value)?.toDouble() ?: run {
        showFailDialog(message, "Неверное поле «Т юст.» (наклон)")
        return
    }
    val (_, rawAll) = manager.oneMeasureAndReadLastRawU16Channels() ?: run {
        showFailDialog(message, "Не удалось измерение.")
        return
    }
    if (rawAll.size < 2) {
        showFailDialog(message, "Нет сырых каналов K.")
        return
    }
    val tCold = adj.legacyColdAfterCalibrateTx(rawAll[1])
    // A missing index 4 counts as zero, so the divisor is then the converted reading alone.
    val offS = adj.data.getOrNull(4) ?: 0f
    val denom = tCold + offS
    // Guards the division below, since a sum near zero would give a huge or infinite coefficient.
    if (abs(denom) < 1e-9) {
        showFailDialog(message, "Деление на 0: Тх + смещение ≈ 0")
        return
    }
    // Example: target 50, converted reading 24 and stored value 1 give 50 / 25 = 2.0.
    val newKIncl = (tAdj / denom).toFloat()
    // Index 4 is written back as read; only the second value changes.
    val updated = buildKBlock(block0, adj.data.getOrNull(4) ?: 0f, newKIncl)
    launchWrite(isOff, scope, message, manager, updated, "K: наклон (Legacy)")
}
