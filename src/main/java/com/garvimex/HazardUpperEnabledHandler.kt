package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager

/** Использует [saveStatus], [upperEnabled], [upperMainText], [upperRhText], [tHiText], [lowerEnabled]. */
fun hazardUpperEnabledHandler(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String?>,
    upperEnabled: MutableState<Boolean?>,
    upperMainText: MutableState<String>,
    upperRhText: MutableState<String>,
    tHiText: MutableState<String>,
    lowerEnabled: MutableState<Boolean?>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String
): (Boolean) -> Unit =
    { value ->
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
            value
        )
    }
