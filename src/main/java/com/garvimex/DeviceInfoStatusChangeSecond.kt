package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceManager

/**
 * Delegates exactly like deviceInfoStatusChangeFirst; keep both in step if the parameters of
 * deviceInfoApplyStatusChange change.
 */
suspend fun deviceInfoStatusChangeSecond(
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
