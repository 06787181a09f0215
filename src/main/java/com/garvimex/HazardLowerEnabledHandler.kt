package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager

/** Использует [saveStatus], [lowerEnabled], [lowerMainText], [lowerRhText], [tLoText], [upperEnabled]. */
fun hazardLowerEnabledHandler(
    devType: DeviceType,
    isRht: Boolean,
    saveStatus: MutableState<String?>,
    lowerEnabled: MutableState<Boolean?>,
    lowerMainText: MutableState<String>,
    lowerRhText: MutableState<String>,
    tLoText: MutableState<String>,
    upperEnabled: MutableState<Boolean?>,
    cfg: DeviceConfig,
    writingThresholdsMessage: String,
    manager: DeviceManager,
    device: Device,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String
): (Boolean) -> Unit =
    { value ->
        hazardSetLowerEnabled(
            devType,
            isRht,
            saveStatus,
            lowerEnabled,
            lowerMainText,
            lowerRhText,
            tLoText,
            upperEnabled,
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
