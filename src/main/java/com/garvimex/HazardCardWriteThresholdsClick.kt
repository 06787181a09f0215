package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager

/**
 * Bundles everything onWriteThresholdsClick needs so it can be passed as a plain () -> Unit. The
 * MutableState fields are shared objects, so the callee sees their values at click time. The
 * message strings are fixed when this object is built.
 */
private class HazardCardWriteThresholdsClick(
    private val device: Device,
    private val showWriteThresholdsConfirm: MutableState<Boolean>,
    private val cfg: DeviceConfig,
    private val devType: DeviceType,
    private val isRht: Boolean,
    private val lowerEnabled: MutableState<Boolean>,
    private val lowerMainText: MutableState<String>,
    private val tLoText: MutableState<String>,
    private val lowerRhText: MutableState<String>,
    private val upperEnabled: MutableState<Boolean>,
    private val upperMainText: MutableState<String>,
    private val tHiText: MutableState<String>,
    private val upperRhText: MutableState<String>,
    private val writingThresholdsMessage: String,
    private val manager: DeviceManager,
    private val saveStatus: MutableState<String>,
    private val sessionsClearedMessage: String,
    private val savedMessage: String,
    private val writeFailedMessage: String,
) : () -> Unit {
    override fun invoke() {
        // Every click forwards the same captured arguments unchanged. Closing the confirm dialog
        // and setting saveStatus are left entirely to onWriteThresholdsClick.
        onWriteThresholdsClick(
            device = device,
            showWriteThresholdsConfirm = showWriteThresholdsConfirm,
            cfg = cfg,
            devType = devType,
            isRht = isRht,
            lowerEnabled = lowerEnabled,
            lowerMainText = lowerMainText,
            tLoText = tLoText,
            lowerRhText = lowerRhText,
            upperEnabled = upperEnabled,
            upperMainText = upperMainText,
            tHiText = tHiText,
            upperRhText = upperRhText,
            writingThresholdsMessage = writingThresholdsMessage,
            manager = manager,
            saveStatus = saveStatus,
            sessionsClearedMessage = sessionsClearedMessage,
            savedMessage = savedMessage,
            writeFailedMessage = writeFailedMessage,
        )
    }
}
