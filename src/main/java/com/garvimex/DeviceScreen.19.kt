package com.garvimex

import androidx.compose.runtime.MutableState
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager

// The hazard card's save, latch-clear and threshold-edit callbacks, which update state and write settings to the device.
private fun hazardCommitResult(
    clearSessions: Boolean,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    manager: DeviceManager,
    writeFailedMessage: String,
    saveStatus: MutableState<String>,
    ok: Boolean
) {
    val s = if (ok) {
        // The sessions-cleared message needs both a clearSessions request and a device that
        // reports the hazard logger A variant; every other successful write shows the plain saved
        // message.
        if (clearSessions && device.isHazardLoggerAVariant()) sessionsClearedMessage else savedMessage
    } else {
        // The manager's recorded write error takes priority, and the generic failure text is used
        // only when that error is null.
        manager.lastConfigWriteError ?: writeFailedMessage
    }
    setSaveStatus(saveStatus, s)
}

// Enabling with neither limit on switches the upper limit on; disabling turns both limits off
// and writes the disabled configuration.
private fun hazardEnabledChanged(
    saveStatus: MutableState<String>,
    lowerEnabled: MutableState<Boolean>,
    upperEnabled: MutableState<Boolean>,
    devType: DeviceType,
    isRht: Boolean,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    enabled: Boolean
) {
    setSaveStatus(saveStatus, "")
    if (enabled) {
        // If either limit is already on, enabling writes nothing here, so the existing limits stay
        // as they are.
        if (!isLowerEnabled(lowerEnabled) && !isUpperEnabled(upperEnabled)) {
            hazardSetUpperEnabled(
                devType,
                isRht,
                saveStatus,
                upperEnabled,
                upperMainText,
                upperRhText,
                tHiText,
                lowerEnabled,
                cfg,
                writingThresholdsMessage,
                manager,
                device,
                sessionsClearedMessage,
                savedMessage,
                writeFailedMessage,
                true
            )
        }
    } else {
        // Both flags are cleared before the write so the card and the written configuration agree.
        setLowerEnabled(lowerEnabled, false)
        setUpperEnabled(upperEnabled, false)
        hazardWriteDisabledConfig(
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

private fun latchClearResult(
    latchOkMsg: String,
    latchFailMsg: String,
    latchClearStatus: MutableState<String>,
    ok: Boolean
) {
    setLatchClearStatus(latchClearStatus, if (ok) latchOkMsg else latchFailMsg)
}

private fun hazardLatchClear(
    manager: DeviceManager,
    latchClearStatus: MutableState<String>,
    latchOkMsg: String,
    latchFailMsg: String
) {
    // The old result is cleared first so it is not shown while the device call is pending; the
    // callback sets the new one.
    setLatchClearStatus(latchClearStatus, "")
    manager.clearHazardLatchOnDevice { ok ->
        latchClearResult(latchOkMsg, latchFailMsg, latchClearStatus, ok)
    }
}

/**
 * Any threshold edit blanks the save status, so an earlier saved or failed message never describes
 * values that have not been written.
 */
private fun upperMainTextChanged(
    upperMainText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setUpperMainText(upperMainText, it)
    setSaveStatus(saveStatus, "")
}

private fun upperRhTextChanged(
    upperRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setUpperRhText(upperRhText, it)
    setSaveStatus(saveStatus, "")
}

private fun tHiTextChanged(
    tHiText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setTHiText(tHiText, it)
    setSaveStatus(saveStatus, "")
}

private fun lowerMainTextChanged(
    lowerMainText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setLowerMainText(lowerMainText, it)
    setSaveStatus(saveStatus, "")
}

private fun lowerRhTextChanged(
    lowerRhText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setLowerRhText(lowerRhText, it)
    setSaveStatus(saveStatus, "")
}

private fun tLoTextChanged(
    tLoText: MutableState<String>,
    saveStatus: MutableState<String>,
    it: String
) {
    setTLoText(tLoText, it)
    setSaveStatus(saveStatus, "")
}
