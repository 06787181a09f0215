package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceHazardCodec
import com.garvimex.device.DeviceType
import com.garvimex.device.data.DeviceData
import com.garvimex.hid.DeviceManager

private fun readSessionData(sessionData: State<DeviceData>) = sessionData.value

private fun readLatchClearStatus(latchClearStatus: MutableState<String>) = latchClearStatus.value

private fun setLatchClearStatus(latchClearStatus: MutableState<String>, value: String) {
    latchClearStatus.value = value
}

private fun readLowerEnabled(lowerEnabled: MutableState<Boolean>) = lowerEnabled.value

private fun setLowerEnabled(lowerEnabled: MutableState<Boolean>, value: Boolean) {
    lowerEnabled.value = value
}

private fun readUpperEnabled(upperEnabled: MutableState<Boolean>) = upperEnabled.value

private fun setUpperEnabled(upperEnabled: MutableState<Boolean>, value: Boolean) {
    upperEnabled.value = value
}

private fun readLowerMainText(lowerMainText: MutableState<String>) = lowerMainText.value

private fun setLowerMainText(lowerMainText: MutableState<String>, value: String) {
    lowerMainText.value = value
}

private fun readUpperMainText(upperMainText: MutableState<String>) = upperMainText.value

private fun setUpperMainText(upperMainText: MutableState<String>, value: String) {
    upperMainText.value = value
}

private fun readLowerRhText(lowerRhText: MutableState<String>) = lowerRhText.value

private fun setLowerRhText(lowerRhText: MutableState<String>, value: String) {
    lowerRhText.value = value
}

private fun readUpperRhText(upperRhText: MutableState<String>) = upperRhText.value

private fun setUpperRhText(upperRhText: MutableState<String>, value: String) {
    upperRhText.value = value
}

private fun readTLoText(tLoText: MutableState<String>) = tLoText.value

private fun setTLoText(tLoText: MutableState<String>, value: String) {
    tLoText.value = value
}

private fun readTHiText(tHiText: MutableState<String>) = tHiText.value

private fun setTHiText(tHiText: MutableState<String>, value: String) {
    tHiText.value = value
}

private fun readSaveStatus(saveStatus: MutableState<String>) = saveStatus.value

private fun setSaveStatus(saveStatus: MutableState<String>, value: String) {
    saveStatus.value = value
}

private fun readShowWriteThresholdsConfirm(showWriteThresholdsConfirm: MutableState<Boolean>) =
    showWriteThresholdsConfirm.value

private fun setShowWriteThresholdsConfirm(showWriteThresholdsConfirm: MutableState<Boolean>, value: Boolean) {
    showWriteThresholdsConfirm.value = value
}

/**
 * Updates cfg in place from the edited fields and does not talk to the device. A side that is
 * switched off is reset through disableHazardLower or disableHazardUpper, and its text fields are
 * ignored.
 */
private fun applyHazardThresholdsToConfig(
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
) {
    if (readLowerEnabled(lowerEnabled)) {
        cfg.hazardLvlLo = DeviceHazardCodec.encodeHazardMainValue(
            devType,
            parseHazardDouble(readLowerMainText(lowerMainText))
        )
        // The tick count depends on cfg.period, so the period must already hold the value the
        // device will use before this runs.
        cfg.hazardTimeLo = DeviceHazardCodec.secondsToHazardTicks(
            parseHazardSeconds(readTLoText(tLoText)),
            cfg.period
        )
        // RH levels are written only for RHT devices. On other devices hazardLvlLo2 and
        // hazardLvlHi2 keep whatever cfg already held.
        if (isRht) {
            cfg.hazardLvlLo2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(readLowerRhText(lowerRhText)))
        }
    } else {
        disableHazardLower(cfg, devType)
    }

    if (readUpperEnabled(upperEnabled)) {
        cfg.hazardLvlHi = DeviceHazardCodec.encodeHazardMainValue(
            devType,
            parseHazardDouble(readUpperMainText(upperMainText))
        )
        cfg.hazardTimeHi = DeviceHazardCodec.secondsToHazardTicks(
            parseHazardSeconds(readTHiText(tHiText)),
            cfg.period
        )
        if (isRht) {
            cfg.hazardLvlHi2 = DeviceHazardCodec.encodeHazardRhValue(parseHazardDouble(readUpperRhText(upperRhText)))
        }
    } else {
        disableHazardUpper(cfg, devType)
    }
    // Only the two lowest bits of hazardFlags survive every threshold write, and all higher bits
    // are cleared. For example, 0x07 becomes 0x03 and 0x0C becomes 0x00.
    cfg.hazardFlags = cfg.hazardFlags and 0x03
}

private fun commitHazardConfigToDevice(
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    clearSessionsOnSuccess: Boolean = false,
) {
    // The "writing" status is set before the write is started. The callback receives saveStatus
    // and the result messages so it can report the outcome.
    setSaveStatus(saveStatus, writingThresholdsMessage)
    manager.writeHazardConfigWithSessionClear(clearSessionsOnSuccess) {
        onHazardConfigWritten(
            clearSessionsOnSuccess,
            device,
            sessionsClearedMessage,
            savedMessage,
            manager,
            writeFailedMessage,
            saveStatus,
            it
        )
    }
}

/**
 * Disables both sides and writes at once, with the default clearSessionsOnSuccess of false, so
 * stored sessions are kept.
 */
private fun writeDisabledHazardConfig(
    cfg: DeviceConfig,
    devType: DeviceType,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    disableHazardLower(cfg, devType)
    disableHazardUpper(cfg, devType)
    // The same mask as the enabled path, so a write that disables both sides leaves hazardFlags in
    // the same form as a normal threshold write.
    cfg.hazardFlags = cfg.hazardFlags and 0x03
    commitHazardConfigToDevice(
        writingThresholdsMessage = writingThresholdsMessage,
        manager = manager,
        saveStatus = saveStatus,
        device = device,
        sessionsClearedMessage = sessionsClearedMessage,
        savedMessage = savedMessage,
        writeFailedMessage = writeFailedMessage
    )
}

/**
 * Same content as a normal write, but with clearSessionsOnSuccess set to true. This is the only
 * path shown here that asks for sessions to be cleared.
 */
private fun writeHazardConfigWithSessionClear(
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    applyHazardThresholdsToConfig(
        cfg,
        devType,
        isRht,
        lowerEnabled,
        lowerMainText,
        tLoText,
        lowerRhText,
        upperEnabled,
        upperMainText,
        tHiText,
        upperRhText,
    )
    commitHazardConfigToDevice(
        writingThresholdsMessage = writingThresholdsMessage,
        manager = manager,
        saveStatus = saveStatus,
        device = device,
        sessionsClearedMessage = sessionsClearedMessage,
        savedMessage = savedMessage,
        writeFailedMessage = writeFailedMessage,
        clearSessionsOnSuccess = true
    )
}

/**
 * On A-variant loggers this only raises the confirmation flag, and nothing is applied or written
 * until the confirmation is handled. Other devices apply and write immediately without clearing
 * sessions.
 */
private fun onWriteThresholdsClick(
    device: Device,
    showWriteThresholdsConfirm: MutableState<Boolean>,
    cfg: DeviceConfig,
    devType: DeviceType,
    isRht: Boolean,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    tLoText: MutableState<String>,
    lowerRhText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    tHiText: MutableState<String>,
    upperRhText: MutableState<String>,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    saveStatus: MutableState<String>,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
) {
    // A-variant loggers ask for confirmation before the thresholds are written
    if (device.isHazardLoggerAVariant()) {
        setShowWriteThresholdsConfirm(showWriteThresholdsConfirm, true)
    } else {
        applyHazardThresholdsToConfig(
            cfg,
            devType,
            isRht,
            lowerEnabled,
            lowerMainText,
            tLoText,
            lowerRhText,
            upperEnabled,
            upperMainText,
            tHiText,
            upperRhText,
        )
        commitHazardConfigToDevice(
            writingThresholdsMessage = writingThresholdsMessage,
            manager = manager,
            saveStatus = saveStatus,
            device = device,
            sessionsClearedMessage = sessionsClearedMessage,
            savedMessage = savedMessage,
            writeFailedMessage = writeFailedMessage
        )
    }
}

/**
 * Toggles the lower threshold. Turning it on fills blank fields with defaults so the side can be
 * written right away. Turning it off writes a fully disabled config only when the upper side is
 * also off. Otherwise nothing is sent until the user writes.
 */
private fun setLowerEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    lowerMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    tLoText: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    on: Boolean,
) {
    // Clears the last save or error message, so it does not appear to describe the new, unsaved
    // state.
    setSaveStatus(saveStatus, "")
    setLowerEnabled(lowerEnabled, on)
    if (on) {
        if (readLowerMainText(lowerMainText).isBlank()) {
            setLowerMainText(lowerMainText, defaultHazardMainValue(devType, true))
        }
        if (isRht && readLowerRhText(lowerRhText).isBlank()) {
            setLowerRhText(lowerRhText, defaultHazardRhValue(true))
        }
        // A blank delay or the exact text "0" becomes 20 seconds, so an enabled side never starts
        // with a zero delay. Text like "00" is kept as typed.
        if (readTLoText(tLoText).isBlank() || readTLoText(tLoText) == "0") setTLoText(tLoText, "20")
    } else {
        // With upper still enabled, the device keeps its old lower threshold until the next
        // explicit write.
        if (!readUpperEnabled(upperEnabled)) {
            writeDisabledHazardConfig(
                cfg,
                devType,
                writingThresholdsMessage,
                manager,
                saveStatus,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage
            )
        }
    }
}

/**
 * Mirrors setLowerEnabled for the upper side, using the upper defaults and the same 20-second
 * delay rule.
 */
private fun setUpperEnabled(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String>,
    upperEnabled: MutableState<Boolean>,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    on: Boolean,
) {
    setSaveStatus(saveStatus, "")
    setUpperEnabled(upperEnabled, on)
    if (on) {
        if (readUpperMainText(upperMainText).isBlank()) {
            setUpperMainText(upperMainText, defaultHazardMainValue(devType, false))
        }
        if (isRht && readUpperRhText(upperRhText).isBlank()) {
            setUpperRhText(upperRhText, defaultHazardRhValue(false))
        }
        if (readTHiText(tHiText).isBlank() || readTHiText(tHiText) == "0") {
            setTHiText(tHiText, "20")
        }
    } else {
        // A disabled config is written only once both sides are off.
        if (!readLowerEnabled(lowerEnabled)) {
            writeDisabledHazardConfig(
                cfg,
                devType,
                writingThresholdsMessage,
                manager,
                saveStatus,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage
            )
        }
    }
}
