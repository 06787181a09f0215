package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope

internal suspend fun calibrateT2Slope(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String?>,
    t2SlopeTargetText: MutableState<String>,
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
    val target = t2SlopeTargetText.value.parseFloatText()
    if (target == null) {
        message.showFailDialog("Неверное Tadj T2 наклон")
        return
    }

    val ptData = manager.oneMeasureAndReadLastMeasure()
    if (ptData == null) {
        message.showFailDialog("Не удалось измерение.")
        return
    }

    // T2 is the second value of the measurement, and a shorter list fails here.
    val t2 = ptData.values.getOrNull(1)?.toFloat()
    if (t2 == null) {
        message.showFailDialog("Нет T2 в измерении")
        return
    }

    val t2Slope = adj.udata.getOrNull(3) ?: 1f
    val t2Offset = adj.udata.getOrNull(2) ?: 0f

    // This is checked before dividing, because a zero slope would make rawT2 infinite or NaN.
    if (t2Slope == 0f) {
        message.showFailDialog("T2 Наклон = 0")
        return
    }

    // Undo the current T2 correction to get the uncorrected reading
    val rawT2 = (t2 / t2Slope) - t2Offset
    // This equals t2 / t2Slope, the reading before the slope is applied, and it is zero when the
    // measured T2 is zero.
    val denom = rawT2 + t2Offset
    if (denom == 0f) {
        message.showFailDialog("Деление на 0 в формуле T2 наклона")
        return
    }

    // The new slope makes (rawT2 + offset) × slope equal the target. Example: t2 22, slope 2,
    // offset 1 gives denom 11, and a target of 33 gives slope 3.
    val newT2Slope = target / denom

    val t1Offset = adj.udata.getOrNull(0) ?: 0f
    val t1Slope = adj.udata.getOrNull(1) ?: 1f
    // T1 coefficients and the current T2 offset pass through unchanged, so only the T2 slope
    // changes.
    val out = build2PtBlock(
        original = block0,
        t1Offset = t1Offset,
        t1Slope = t1Slope,
        t2Offset = t2Offset,
        t2Slope = newT2Slope,
    )

    launchWrite(isOff, scope, message, manager, out, "T2 наклон рассчитан")
}
