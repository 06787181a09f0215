package com.garvimex

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceManager
import com.garvimex.verification.MeterVerificationSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun onStatusConfirm(
    uiScope: CoroutineScope,
    pendingStatusChange: MutableState<DeviceStatus?>,
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
) {
    // Cleared before launching, so the confirmation closes at once instead of waiting for the
    // device call.
    pendingStatusChange.value = null
    uiScope.launch {
        applyStatusChange(manager, msgErr, statusApplyInProgress, statusChangeError, target)
    }
}


@Composable
private fun ColumnScope.StatusMenuItems(
    device: Device,
    manager: DeviceManager,
    uiScope: CoroutineScope,
    msgErr: String,
    statusMenuExpanded: MutableState<Boolean>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>
) {
    // Menu entries always appear in this fixed order: OFF, WAIT, ON.
    listOf(DeviceStatus.OFF, DeviceStatus.WAIT, DeviceStatus.ON).forEach { st ->
        val ordinal = st.ordinal
        val onClickBlock =
            remember(ordinal, device, manager, uiScope, msgErr) {
                {
                    statusItemClick(
                        st,
                        device,
                        manager,
                        uiScope,
                        statusMenuExpanded,
                        pendingStatusChange,
                        msgErr,
                        statusApplyInProgress,
                        statusChangeError,
                    )
                }
            }
        DropdownMenuItem(
            text = { Text(st.description) },
            onClick = onClickBlock,
        )
    }
}

private fun onVerifyClick(
    uiScope: CoroutineScope,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
    device: Device,
    appLang: AppLanguage?,
    verificationBusy: MutableState<Boolean>,
) {
    val block = verificationBlock(device, appLang, verificationBusy, verificationSummary, verificationError)
    // The previous summary and error are cleared before the new run starts, so old results are not
    // shown while this one is pending.
    verificationSummary.value = null
    verificationError.value = null
    uiScope.launch(block = block)
}

suspend fun applyStatusChange(
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    target: DeviceStatus
) {
    // True while the device call runs and set back to false after the result is recorded.
    statusApplyInProgress.value = true
    val ok = manager.applyDeviceStatusChange(target)
    manager.status
    // Success clears any earlier error, so only the latest attempt's failure is shown.
    statusChangeError.value = if (ok) null else msgErr
    statusApplyInProgress.value = false
}
