package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.hid.DeviceManager
import kotlinx.coroutines.CoroutineScope

private suspend fun applyKOffset(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String>,
    kOffsetTargetText: MutableState<String>,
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
    val tAdj = parseFloatText(kOffsetTargetText.value)?.toDouble() ?: run {
        showFailDialog(message, "Неверное поле «Т юст.» (смещение)")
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
    // Only channel index 1 is read, which is why at least two raw channels are required above.
    val tCold = adj.legacyColdAfterCalibrateTx(rawAll[1])
    // Example: a target of 25.0 and a converted reading of 24.2 give an offset of 0.8.
    val newOffset = (tAdj - tCold).toFloat()
    // Index 5 is carried over as it stands; 1f is used when data has fewer than six entries.
    val offS = adj.data.getOrNull(5) ?: 1f
    val updated = buildKBlock(block0, newOffset, offS)
    launchWrite(isOff, scope, message, manager, updated, "K: смещение (Legacy)")
}
