package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.device.localizedTitle
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.AppDivider
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton
import com.garvimex.verification.MeterVerificationSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of the device information card: the header with the status selector and its menu,
// the status change confirmation, the device details and the FGIS ARSHIN verification check.
@Composable
private fun ColumnScope.deviceInfoCard(
    device: Device,
    isOnlineDevice: Boolean,
    scope: CoroutineScope,
    msgErr: String,
    isDark: Boolean,
    appLang: AppLanguage,
    manager: DeviceManager,
    statusMenuExpanded: MutableState<Boolean>,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>,
    verificationBusy: MutableState<Boolean>,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                device.typeTitle,
                color = DS.textPrimary(isDark),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            Text(
                "\"${device.name}\"",
                color = DS.textMuted(isDark),
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The Box anchors the dropdown menu to the badge.
        Box(contentAlignment = Alignment.TopStart) {
            // The badge is disabled for offline devices and while a status change is running. This
            // stops a second change from starting before the first one finishes.
            StatusSelectorBadge(
                status = device.status,
                isDark = isDark,
                enabled = isOnlineDevice && !statusApplyInProgress.value,
                onClick = { statusMenuExpanded.value = true }
            )
            DropdownMenu(
                expanded = statusMenuExpanded.value,
                onDismissRequest = { statusMenuExpanded.value = false }
            ) {
                DeviceStatus.entries.forEach { status ->
                    DropdownMenuItem(
                        text = {
                            Text(
                                localizedTitle(status),
                                style = MaterialTheme.typography.labelLarge.copy(fontWeight = FontWeight.Bold)
                            )
                        },
                        onClick = {
                            statusMenuExpanded.value = false
                            if (status == device.status) return@DropdownMenuItem
                            if (device.status == DeviceStatus.ONLINE && status == DeviceStatus.OFFLINE) {
                                // Only ONLINE to OFFLINE waits for the confirmation dialog. Every
                                // other change is applied at once, and picking the current status
                                // does nothing.
                                pendingStatusChange.value = status
                            } else {
                                // The old error is cleared before the new attempt, so a stale
                                // message does not stay next to a successful change.
                                statusChangeError.value = null
                                scope.launch {
                                    statusApplyInProgress.value = true
                                    try {
                                        manager.applyManualStatus(status)
                                    } catch (e: Exception) {
                                        // A null or blank exception message falls back to msgErr,
                                        // so the error line never shows empty text.
                                        statusChangeError.value = e.message?.takeIf { it.isNotBlank() } ?: msgErr
                                    } finally {
                                        // Reset in finally, so the badge becomes usable again
                                        // after both success and failure.
                                        statusApplyInProgress.value = false
                                    }
                                }
                            }
                        }
                    )
                }
            }
        }
    }

    // The error stays visible until the next status attempt clears it.
    statusChangeError.value?.let { err ->
        Spacer(Modifier.height(6.dp))
        Text(err, color = DS.red600, style = MaterialTheme.typography.labelSmall)
    }

    // The dialog is shown while a target is pending. Confirm and dismiss both clear it first, so
    // the dialog closes before the apply starts.
    pendingStatusChange.value?.let { target ->
        DeviceStatusChangeConfirmDialog(
            target = target,
            isDark = isDark,
            onDismiss = { pendingStatusChange.value = null },
            onConfirm = {
                pendingStatusChange.value = null
                scope.launch {
                    statusApplyInProgress.value = true
                    // Same apply sequence as the direct path. Here the error is cleared inside the
                    // coroutine, after the busy flag is set.
                    statusChangeError.value = null
                    try {
                        manager.applyManualStatus(target)
                    } catch (e: Exception) {
                        statusChangeError.value = e.message?.takeIf { it.isNotBlank() } ?: msgErr
                    } finally {
                        statusApplyInProgress.value = false
                    }
                }
            }
        )
    }

    AppDivider(isDark, Modifier.padding(vertical = 14.dp))

    val infoItems = listOf(
        loc("Тип прибора", "Device type") to device.typeTitle,
        loc("Серийный номер", "Serial number") to device.serialNumber.toString(),
        loc("Версия ПО", "Firmware version") to device.firmwareVersion,
        loc("Статус", "Status") to localizedTitle(device.status),
        loc("Дата изготовл.", "Manufacture date") to (device.config.dateManufactured.takeIf { it.epochSecond > 0 }?.fmtDate() ?: "—")
    )
    Column(verticalArrangement = Arrangement.spacedBy(0.dp)) {
        // Items are laid out two per row. Five items give rows of 2, 2 and 1.
        infoItems.chunked(2).forEach { rowItems ->
            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top) {
                rowItems.forEach { (k, v) ->
                    Column(Modifier.weight(1f)) {
                        Text(k, color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                        Text(v, color = DS.textPrimary(isDark), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                // A lone item gets an empty weighted slot, so it keeps half width instead of
                // stretching across the row.
                if (rowItems.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }

    Spacer(Modifier.height(12.dp))
    // The section receives plain values plus setters. It reads the state but changes it only
    // through these callbacks.
    meterVerificationSection(
        verificationBusy = verificationBusy.value,
        verificationSummary = verificationSummary.value,
        verificationError = verificationError.value,
        isDark = isDark,
        appLang = appLang,
        device = device,
        scope = scope,
        onVerificationBusyChange = { verificationBusy.value = it },
        onVerificationSummaryChange = { verificationSummary.value = it },
        onVerificationErrorChange = { verificationError.value = it },
    )
}

@Composable
private fun ColumnScope.meterVerificationSection(
    verificationBusy: Boolean,
    verificationSummary: MeterVerificationSummary?,
    verificationError: String?,
    isDark: Boolean,
    appLang: AppLanguage,
    device: Device,
    scope: CoroutineScope,
    onVerificationBusyChange: (Boolean) -> Unit,
    onVerificationSummaryChange: (MeterVerificationSummary?) -> Unit,
    onVerificationErrorChange: (String?) -> Unit,
) {
    Text(
        loc("Поверка в ФГИС АРШИН", "Verification FGIS ARSHIN"),
        color = DS.textMuted(isDark),
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
    Spacer(Modifier.height(6.dp))
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SecondaryButton(
            loc("Проверить поверку", "Check verification"),
            {
                scope.launch {
                    // While busy, the button is disabled and a spinner is shown, which prevents
                    // overlapping requests.
                    onVerificationBusyChange(true)
                    onVerificationErrorChange(null)
                    try {
                        onVerificationSummaryChange(fetchMeterVerification(device, appLang))
                    } catch (e: Exception) {
                        // On failure the previous summary is dropped, so an old result is never
                        // shown beside a new error.
                        onVerificationSummaryChange(null)
                        // Unlike the status path, a missing message falls back to e.toString()
                        // rather than a fixed text.
                        onVerificationErrorChange(e.message?.takeIf { it.isNotBlank() } ?: e.toString())
                    } finally {
                        // Cleared in finally, so the button is enabled again whatever the outcome.
                        onVerificationBusyChange(false)
                    }
                }
            },
            isDark,
            enabled = !verificationBusy,
        )
        if (verificationBusy) {
            CircularProgressIndicator(Modifier.size(22.dp), color = DS.blue600, strokeWidth = 2.dp)
        }
    }
    verificationError?.let {
        Spacer(Modifier.height(8.dp))
        Text(it, color = DS.red600, lineHeight = 18.sp, style = MaterialTheme.typography.bodySmall)
    }
    verificationSummary?.let {
        Spacer(Modifier.height(8.dp))
        MeterVerificationResultCard(it, appLang, isDark)
    }
}
