package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun calibrateT2Offset(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String?>,
    t2OffsetTargetText: MutableState<String>,
    isOff: Boolean,
    scope: CoroutineScope,
) {
    val d = deviceState.value ?: return
    val block0 = d.eclLegacyCalibrBlock()
    if (block0 == null) {
        message.showFailDialog("Нет calibr_2pt.")
        return
    }
    val adj = d.adjust as? DeviceAdjustPT
    if (adj == null) {
        message.showFailDialog("Нет DeviceAdjustPT.")
        return
    }
    // The target is parsed before measuring, so a bad entry fails without triggering a device
    // measurement.
    val target = t2OffsetTargetText.value.parseFloatText()
    if (target == null) {
        message.showFailDialog("Неверное Tadj T2 смещение")
        return
    }

    val ptData = manager.oneMeasureAndReadLastMeasure()
    if (ptData == null) {
        message.showFailDialog("Не удалось измерение.")
        return
    }

    val t2 = ptData.values.getOrNull(1)?.toFloat()
    if (t2 == null) {
        message.showFailDialog("Нет T2 в измерении")
        return
    }

    // udata holds T1 offset, T1 slope, T2 offset and T2 slope at indexes 0 to 3. A missing entry
    // falls back to identity (slope 1, offset 0).
    val t2Slope = adj.udata.getOrNull(3) ?: 1f
    val t2Offset = adj.udata.getOrNull(2) ?: 0f

    if (t2Slope == 0f) {
        message.showFailDialog("T2 Наклон = 0")
        return
    }

    // Undo the current T2 correction to get the uncorrected reading
    val rawT2 = (t2 / t2Slope) - t2Offset
    // The new offset makes rawT2 plus offset equal the target. Example: t2 22, slope 2, offset 1
    // gives rawT2 10, and a target of 25 gives offset 15.
    val newT2Offset = target - rawT2

    // T1 coefficients are written back unchanged, so only the T2 offset changes.
    val t1Offset = adj.udata.getOrNull(0) ?: 0f
    val t1Slope = adj.udata.getOrNull(1) ?: 1f
    val out = build2PtBlock(
        original = block0,
        t1Offset = t1Offset,
        t1Slope = t1Slope,
        t2Offset = newT2Offset,
        t2Slope = t2Slope,
    )

    launchWrite(isOff, scope, message, manager, out, "T2 смещение рассчитано")
}
