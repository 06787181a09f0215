/*
 * Recomputes calibration coefficients for 2PT loggers (two channels, each with an offset and a
 * slope) and K loggers, and writes them back as a new adjust block. Each action parses a reference
 * value, triggers one measurement through DeviceManager, derives a single new coefficient while
 * keeping the others, and rebuilds the block from the device's current one with a fresh checksum.
 * CalibrationScreenLegacy owns all the state: the text fields, a snapshot of the device taken when
 * the button is pressed, and one message state. Every failure and every success lands in that
 * message state, which drives a single dialog. Writing happens in launchWrite, which refuses
 * unless the device was OFF when the screen composed and then re-reads the sessions after success.
 */
package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.adjust.DeviceAdjustK
import com.garvimex.device.adjust.DeviceAdjustPT
import com.garvimex.hid.Checksum
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.LabeledField
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SectionTitle
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    // If no device snapshot was taken, the function returns with no message.
    val d = deviceState.value ?: return
    // This block is the template for the new one: every byte outside the coefficients is copied
    // from it unchanged.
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
    // The first value of the last measurement is T1.
    val t1Raw = last.values.getOrNull(0) ?: run {
        showFailDialog(messageState, "Нет T1 в измерении")
        return
    }

    // udata holds T1 offset, T1 slope, T2 offset and T2 slope in that order, the same order
    // build2PtBlock writes them. A missing slope defaults to 1 and a missing offset to 0.
    val k1n = adj.udata.getOrNull(1) ?: 1f
    val k1z = adj.udata.getOrNull(0) ?: 0f
    // The check comes before the division, so a zero slope never reaches the formula.
    if (k1n == 0f) {
        showFailDialog(messageState, "T1 Наклон = 0")
        return
    }
    // Заводское значение T1: TEMP_T1 / Калибр1_наклон - Калибр1_нол
    val f1 = t1Raw.toFloat() / k1n - k1z

    // Example: raw 50, slope 2 and offset 1 give f1 = 50 / 2 − 1 = 24, and a reference of 25 gives
    // a new offset of 25 − 24 = 1.
    val newK1z = (offs - f1)
    val k2z = adj.udata.getOrNull(2) ?: 0f
    val k2n = adj.udata.getOrNull(3) ?: 1f
    val newBlock = build2PtBlock(block0, newK1z, k1n, k2z, k2n)

    // The receiver coroutine only computes. The write is launched separately in [scope] by
    // launchWrite, which also checks isOff.
    launchWrite(isOff, scope, messageState, manager, newBlock, "T1 смещение рассчитано")
}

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

    val k1n = adj.udata.getOrNull(1) ?: 1f
    val k1z = adj.udata.getOrNull(0) ?: 0f
    if (k1n == 0f) {
        showFailDialog(messageState, "T1 Наклон = 0")
        return
    }
    // Заводское значение T1: TEMP_T1 / Калибр1_наклон - Калибр1_нол
    val f1 = t1Raw.toFloat() / k1n - k1z

    // d1 equals t1Raw / k1n. Example: raw 50 and slope 2 give d1 = 25, and a reference of 30 gives
    // a new slope of 30 / 25 = 1.2.
    val d1 = f1+k1z
    if (d1 == 0f) {
        showFailDialog(messageState, "Деление на 0 в формуле T1 наклона")
        return
    }
    val newK1n = tadj / d1

    val k2z = adj.udata.getOrNull(2) ?: 0f
    val k2n = adj.udata.getOrNull(3) ?: 1f
    // Only the T1 slope changes. The T1 offset is passed back exactly as read.
    val newBlock = build2PtBlock(block0, k1z, newK1n, k2z, k2n)

    launchWrite(isOff, scope, messageState, manager, newBlock, "T1 наклон рассчитан")
}

/**
 * T2 counterpart of the T1 offset calibration. It reads the second measured value and replaces
 * only the T2 offset, with the same checks and messages.
 */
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

    // The second measured value is T2. A measurement with fewer than two values stops here with a
    // message.
    val t2 = ptData.values.getOrNull(1)?.toFloat()
    if (t2 == null) {
        message.showFailDialog("Нет T2 в измерении")
        return
    }

    val t2Slope = adj.udata.getOrNull(3) ?: 1f
    val t2Offset = adj.udata.getOrNull(2) ?: 0f

    if (t2Slope == 0f) {
        message.showFailDialog("T2 Наклон = 0")
        return
    }

    // Undo the current T2 correction to get the uncorrected reading
    val rawT2 = (t2 / t2Slope) - t2Offset
    // Example: t2 = 40, slope 2 and offset 3 give rawT2 = 40 / 2 − 3 = 17, and a reference of 20
    // gives a new offset of 3.
    val newT2Offset = target - rawT2

    // The T1 coefficients and the current T2 slope are written back as read.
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

/**
 * T2 counterpart of the T1 slope calibration. It replaces only the T2 slope, with the same checks
 * and messages.
 */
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

    val t2 = ptData.values.getOrNull(1)?.toFloat()
    if (t2 == null) {
        message.showFailDialog("Нет T2 в измерении")
        return
    }

    val t2Slope = adj.udata.getOrNull(3) ?: 1f
    val t2Offset = adj.udata.getOrNull(2) ?: 0f

    if (t2Slope == 0f) {
        message.showFailDialog("T2 Наклон = 0")
        return
    }

    // Undo the current T2 correction to get the uncorrected reading
    val rawT2 = (t2 / t2Slope) - t2Offset
    // denom equals t2 / t2Slope. Example: t2 = 40 and slope 2 give denom = 20, and a reference of
    // 22 gives a new slope of 1.1.
    val denom = rawT2 + t2Offset
    if (denom == 0f) {
        message.showFailDialog("Деление на 0 в формуле T2 наклона")
        return
    }

    val newT2Slope = target / denom

    val t1Offset = adj.udata.getOrNull(0) ?: 0f
    val t1Slope = adj.udata.getOrNull(1) ?: 1f
    val out = build2PtBlock(
        original = block0,
        t1Offset = t1Offset,
        t1Slope = t1Slope,
        t2Offset = t2Offset,
        t2Slope = newT2Slope,
    )

    launchWrite(isOff, scope, message, manager, out, "T2 наклон рассчитан")
}

/**
 * K offset calibration. It measures once, converts raw channel 1 into Tx with the current adjust,
 * and sets the new Tx offset to the reference minus that value.
 */
private suspend fun applyKOffset(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String?>,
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
    // Only the raw u16 channel list is used, and the first part of the result is ignored.
    val (_, rawAll) = manager.oneMeasureAndReadLastRawU16Channels() ?: run {
        showFailDialog(message, "Не удалось измерение.")
        return
    }
    // Index 1 is read next, so at least two raw channels are required.
    if (rawAll.size < 2) {
        showFailDialog(message, "Нет сырых каналов K.")
        return
    }
    val tCold = adj.legacyColdAfterCalibrateTx(rawAll[1])
    // Example: a reference of 25.0 and Tx = 23.5 give a new offset of 1.5.
    val newOffset = (tAdj - tCold).toFloat()
    // data[5] is the current Tx slope. It is kept, and a missing value defaults to 1.
    val offS = adj.data.getOrNull(5) ?: 1f
    val updated = buildKBlock(block0, newOffset, offS)
    launchWrite(isOff, scope, message, manager, updated, "K: смещение (Legacy)")
}

/**
 * K slope calibration. It measures once and sets the Tx slope to the reference divided by (Tx plus
 * the current Tx offset).
 */
private suspend fun applyKIncline(
    deviceState: MutableState<Device?>,
    manager: DeviceManager,
    message: MutableState<String?>,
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
    // data[4] is the current Tx offset, and a missing value defaults to 0.
    val offS = adj.data.getOrNull(4) ?: 0f
    val denom = tCold + offS
    // A near-zero tolerance is used here, so values within 1e-9 of zero are also refused.
    if (abs(denom) < 1e-9) {
        showFailDialog(message, "Деление на 0: Тх + смещение ≈ 0")
        return
    }
    // Example: Tx = 20 and offset 5 give denom = 25, and a reference of 30 gives a slope of 1.2.
    val newKIncl = (tAdj / denom).toFloat()
    // The offset is passed back unchanged, so only the slope at data[5] changes.
    val updated = buildKBlock(block0, adj.data.getOrNull(4) ?: 0f, newKIncl)
    launchWrite(isOff, scope, message, manager, updated, "K: наклон (Legacy)")
}

/**
 * Called by launchWrite inside Dispatchers.IO, so the device write runs off the UI thread.
 */
private suspend fun writeAdjustPayload(manager: DeviceManager, updatedPayload: ByteArray): Boolean =
    manager.writeAdjust(updatedPayload)

/**
 * Called only after a successful write, with the same argument App passes when it needs sessions
 * loaded.
 */
private suspend fun refreshSessionsAfterWrite(manager: DeviceManager) {
    manager.getSessions(true)
}

/**
 * Legacy calibration of 2PT and K loggers: each row takes a reference value, measures once and
 * writes the recomputed coefficient. The logger has to be OFF, since writeAdjust refuses any other
 * status.
 */
@Composable
fun CalibrationScreenLegacy() {
    val manager = DeviceService.manager
    val isDark = LocalThemeIsDark.current.value
    val uiDevice by manager.uiDevice.collectAsState()
    val scope = rememberCoroutineScope()
    val deviceState = remember { mutableStateOf<Device?>(null) }
    val message = remember { mutableStateOf<String?>(null) }
    val t1OffsetTargetText = remember { mutableStateOf("") }
    val t1SlopeTargetText = remember { mutableStateOf("") }
    val t2OffsetTargetText = remember { mutableStateOf("") }
    val t2SlopeTargetText = remember { mutableStateOf("") }
    val kOffsetTargetText = remember { mutableStateOf("") }
    val kInclineTargetText = remember { mutableStateOf("") }
    // The manager's device takes priority, and the UI device is the fallback. isOff is fixed at
    // composition time and passed on to every action.
    val device = manager.device ?: uiDevice
    val isOff = device?.status == DeviceStatus.OFF

    // Each write rebuilds the device from the adjust block it reads back, so every action starts
    // from the device the manager holds at that moment.
    fun runAction(action: suspend CoroutineScope.() -> Unit) {
        // If the manager holds no device here, each action returns at its first line without
        // showing a message.
        scope.launch {
            deviceState.value = manager.device
            action()
        }
    }

    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
        AppCard(isDark, Modifier.fillMaxWidth()) {
            SectionTitle(loc("Юстировка", "Calibration"), isDark)
            // return@AppCard ends only the card's content, so the message dialog below is still
            // composed.
            if (device == null) {
                Text(loc("Прибор не подключён", "No device connected"), color = DS.textMuted(isDark))
                return@AppCard
            }
            Text(device.typeTitle + " №" + device.serialNumber, color = DS.textPrimary(isDark))
            // The buttons stay active. When the device is not OFF, an action still measures and
            // then stops in launchWrite with a message.
            if (!isOff) {
                Text(
                    loc("Для записи юстировки переведите прибор в режим «Выкл».", "Switch the device OFF to write calibration."),
                    color = DS.red600,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The device's adjust type decides which calibration rows are shown. Other types get a
            // notice only.
            when (val adj = device.adjust) {
                is DeviceAdjustPT -> {
                    // Shows the current coefficients as offset / slope for each channel, in udata
                    // order.
                    Text("T1: " + adj.udata[0] + " / " + adj.udata[1] + ",  T2: " + adj.udata[2] + " / " + adj.udata[3],
                        color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
                    CalibrationRow("T1 смещение", t1OffsetTargetText, isDark) {
                        runAction { calibrationT1Offset(deviceState, manager, message, t1OffsetTargetText, isOff, scope) }
                    }
                    CalibrationRow("T1 наклон", t1SlopeTargetText, isDark) {
                        runAction { calibrationT1Slope(deviceState, manager, message, t1SlopeTargetText, isOff, scope) }
                    }
                    CalibrationRow("T2 смещение", t2OffsetTargetText, isDark) {
                        runAction { calibrateT2Offset(deviceState, manager, message, t2OffsetTargetText, isOff, scope) }
                    }
                    CalibrationRow("T2 наклон", t2SlopeTargetText, isDark) {
                        runAction { calibrateT2Slope(deviceState, manager, message, t2SlopeTargetText, isOff, scope) }
                    }
                }
                is DeviceAdjustK -> {
                    Text("Tx: " + adj.data[4] + " / " + adj.data[5], color = DS.textMuted(isDark), style = MaterialTheme.typography.bodySmall)
                    CalibrationRow("K: смещение", kOffsetTargetText, isDark) {
                        runAction { applyKOffset(deviceState, manager, message, kOffsetTargetText, isOff, scope) }
                    }
                    CalibrationRow("K: наклон", kInclineTargetText, isDark) {
                        runAction { applyKIncline(deviceState, manager, message, kInclineTargetText, isOff, scope) }
                    }
                }
                else -> Text(loc("Для этого типа прибора юстировка не предусмотрена.", "This device type has no calibration."),
                    color = DS.textMuted(isDark))
            }
        }
    }
    // One dialog serves every message. Closing it clears the state, so the next message opens it
    // again.
    message.value?.let { text ->
        AlertDialog(
            onDismissRequest = { message.value = null },
            confirmButton = { TextButton(onClick = { message.value = null }) { Text("OK") } },
            title = { Text(loc("Юстировка", "Calibration")) },
            text = { Text(text) },
        )
    }
}

// One action: the reference value ("Т юст.") and the button that measures and writes.
@Composable
private fun CalibrationRow(title: String, target: MutableState<String>, isDark: Boolean, onWrite: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Bottom,
    ) {
        // The typed text goes straight into the shared state that the action later reads.
        LabeledField("$title, Т юст.", target.value, { target.value = it }, isDark, Modifier.width(220.dp))
        PrimaryButton(loc("Записать", "Write"), onWrite)
    }
}

// The message is shown in the screen's dialog until the user closes it.
private fun showFailDialog(message: MutableState<String?>, text: String) {
    message.value = text
}

/**
 * On the JVM both showFailDialog overloads have the same signature, so the extension gets its own
 * name.
 */
@JvmName("showFailDialogOn")
private fun MutableState<String?>.showFailDialog(text: String) = showFailDialog(this, text)

// Accepts a decimal comma; blank or unparsable text gives null.
@JvmName("parseFloatTextOf")
private fun String.parseFloatText(): Float? = trim().replace(',', '.').toFloatOrNull()

/**
 * Same JVM signature issue as showFailDialog. This overload keeps the plain-call form used by the
 * T1 and K actions.
 */
private fun parseFloatText(text: String): Float? = text.parseFloatText()

/**
 * Writes [bytes] as the adjust block off the UI thread. On success the message becomes [okLabel]
 * and the sessions are re-read, since the manager drops its cache with the rebuilt device.
 */
private fun launchWrite(
    isOff: Boolean,
    scope: CoroutineScope,
    message: MutableState<String?>,
    manager: DeviceManager,
    bytes: ByteArray,
    okLabel: String,
) {
    // A device that is not OFF gets a message and no write is launched.
    if (!isOff) {
        showFailDialog(message, "Переведите прибор в режим «Выкл» перед записью юстировки.")
        return
    }
    scope.launch {
        // The write runs on the IO dispatcher, and the result returns to the scope's context
        // before the state is updated.
        val ok = withContext(Dispatchers.IO) { writeAdjustPayload(manager, bytes) }
        if (ok) {
            message.value = okLabel
            // The success message is set first, so it appears even while the sessions are still
            // being re-read.
            refreshSessionsAfterWrite(manager)
        } else {
            showFailDialog(message, "Не удалось записать юстировку.")
        }
    }
}

/** The 38-byte 2PT block with the four coefficients at bytes 2..17 and a fresh checksum. */
private fun build2PtBlock(original: ByteArray, t1Offset: Float, t1Slope: Float, t2Offset: Float, t2Slope: Float): ByteArray =
    blockWithFloats(original, 38, 2, floatArrayOf(t1Offset, t1Slope, t2Offset, t2Slope))

/** The 30-byte K block with the Tx offset and slope (data[4], data[5]) and a fresh checksum. */
private fun buildKBlock(original: ByteArray, offset: Float, incline: Float): ByteArray =
    blockWithFloats(original, 30, 2 + 4 * 4, floatArrayOf(offset, incline))

/**
 * Copies the first [n] bytes of [original], puts [values] as f32 LE from [at] and recomputes the
 * checksum over bytes 0..n-3, low byte first at n-2, as writeConfig verifies it.
 */
private fun blockWithFloats(original: ByteArray, n: Int, at: Int, values: FloatArray): ByteArray {
    // copyOf pads with zero bytes when original is shorter than n and truncates it when it is
    // longer.
    val out = original.copyOf(n)
    // Byte 0 holds the block length: 38 for a 2PT block, 30 for a K block.
    out[0] = n.toByte()
    val bb = ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN)
    // Absolute puts leave the buffer position untouched. A 2PT block gets 16 bytes at 2..17 and a
    // K block gets 8 bytes at 18..25.
    values.forEachIndexed { i, v -> bb.putFloat(at + 4 * i, v) }
    // The checksum covers bytes 0..n−3, so it includes the length byte and the new floats but not
    // its own two bytes.
    val sum = Checksum.fletcher16UsbLegacy(out, n - 2)
    out[n - 2] = (sum and 0xFF).toByte()
    // shr 8 gives the high byte, and toByte keeps only its low 8 bits.
    out[n - 1] = (sum shr 8).toByte()
    return out
}
