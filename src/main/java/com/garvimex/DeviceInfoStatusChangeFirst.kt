package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceManager

/**
 * Thin wrapper that passes every argument unchanged to deviceInfoApplyStatusChange, which handles
 * the busy and error state.
 */
suspend fun deviceInfoStatusChangeFirst(
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
) {
    deviceInfoApplyStatusChange(
        manager = manager,
        msgErr = msgErr,
        statusApplyInProgress = statusApplyInProgress,
        statusChangeError = statusChangeError,
        target = target,
    )
}
