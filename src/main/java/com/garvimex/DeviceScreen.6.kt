package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateString
import com.garvimex.common.dateTimeString
import com.garvimex.common.localeRU
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.Device
import com.garvimex.device.DeviceStatus
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private fun fmtDateTime(instant: Instant): String {
    // A non-positive epoch second is treated as no value and shown as a dash.
    if (instant.epochSecond <= 0L) return "—"
    return dateTimeString(instant)
}

private fun fmtDate(instant: Instant): String {
    if (instant.epochSecond <= 0L) return "—"
    return dateString(instant)
}

private fun parseDateTime(s: String): Instant? =
    com.garvimex.common.parseDateTimeFlexible(s)

private fun parseDateOnly(date: String): Instant? =
    com.garvimex.common.parseDateTimeForDeviceFields(date, "00:00:00")

/** Календарная дата из полей дата/время устройства. */
private fun parseDeviceDateToLocalDate(date: String, zone: ZoneId): LocalDate? =
    parseDateTimeForDeviceFields(date, "00:00:00")?.atZone(zone)?.toLocalDate()

/** Время из полей устройства, без даты. */
private fun parseInputTimeHms(s: String): LocalTime? =
    com.garvimex.common.parseTimeHmsFlexible(s)

/** HH:mm:ss для полей устройства из [LocalTime]. */
private fun fmtInputTimeFromLocalTime(t: LocalTime): String =
    t.format(DateTimeFormatter.ofPattern("HH:mm:ss"))

/**
 * Masks typed digits as dd.MM.yyyy, keeping at most 8 digits. A dot is appended as soon as a group
 * fills, unless the user is deleting.
 */
private fun formatDateMaskInput(input: String, previous: String): String {
    val d = input.filter { it.isDigit() }.take(8)
    val isDeleting = input.length < previous.length

    val p1 = d.take(2)
    val p2 = d.drop(2).take(2)
    val p3 = d.drop(4).take(4)

    val res = StringBuilder()
    res.append(p1)
    // The dot is skipped when deleting, so backspace can remove it. Going from "12.03.2" to
    // "12.03." leaves d = "1203" and gives "12.03", not "12.03." again.
    if (d.length > 2 || (!isDeleting && d.length == 2)) {
        res.append('.')
        res.append(p2)
    }
    if (d.length > 4 || (!isDeleting && d.length == 4)) {
        res.append('.')
        res.append(p3)
    }
    return res.toString()
}

/**
 * Unset instants give an empty field rather than a dash, so the input starts blank. The value is
 * formatted in the system zone.
 */
private fun fmtInputDate(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("dd.MM.yyyy", localeRU).withZone(ZoneId.systemDefault()).format(instant)

private fun fmtInputTime(instant: Instant): String =
    if (instant.epochSecond <= 0L) ""
    else DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault()).format(instant)

/**
 * Integer division truncates to one unit: 90 gives "1 min" and 5400 gives "1 h".
 */
private fun periodStr(seconds: Int, lang: AppLanguage): String {
    val sec = if (lang == AppLanguage.RU) "с" else "s"
    val min = if (lang == AppLanguage.RU) "мин" else "min"
    val hour = if (lang == AppLanguage.RU) "ч" else "h"
    return when {
        seconds < 60 -> "$seconds $sec"
        seconds < 3600 -> "${seconds / 60} $min"
        else -> "${seconds / 3600} $hour"
    }
}

private fun deviceParameterTableUiDevice(uiDevice: State<Device?>): Device? = uiDevice.value
private fun deviceParameterTableIsLoading(isLoading: State<Boolean>): Boolean = isLoading.value

@Composable
private fun ColumnScope.noDeviceCardContent(isDark: Boolean) {
    Box(modifier = Modifier.fillMaxWidth().height(140.dp), contentAlignment = Alignment.Center) {
        Column(
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            CircularProgressIndicator(modifier = Modifier.size(36.dp), color = DS.blue600, strokeWidth = 3.dp)
            Text(
                loc("Ожидание подключения устройства…", "Waiting for device connection..."),
                style = MaterialTheme.typography.bodyMedium, color = DS.textMuted(isDark)
            )
        }
    }
}

/**
 * Clears the previous error before applying, and sets msgErr only when applyDeviceStatus throws.
 */
private suspend fun deviceStatusChangeCoroutine(
    target: DeviceStatus,
    manager: DeviceManager,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>
) {
    try {
        statusApplyInProgress.value = true
        statusChangeError.value = null
        manager.applyDeviceStatus(target)
    } catch (e: Exception) {
        statusChangeError.value = msgErr
    } finally {
        // This runs on success and on failure, so the progress flag never stays set.
        statusApplyInProgress.value = false
    }
}

/**
 * Closes the status menu first, even when nothing changes.
 */
private fun deviceInfoCardStatusChange(
    target: DeviceStatus,
    device: Device,
    manager: DeviceManager,
    uiScope: CoroutineScope,
    statusMenuExpanded: MutableState<Boolean>,
    pendingStatusChange: MutableState<DeviceStatus?>,
    msgErr: String,
    statusApplyInProgress: MutableState<Boolean>,
    statusChangeError: MutableState<String?>
) {
    statusMenuExpanded.value = false
    if (target == device.status) return
    // Changes that need recording confirmation are only stored in pendingStatusChange here. They
    // are not applied until confirmed elsewhere.
    if (manager.deviceStatusChangeNeedsRecordingConfirm(device.status, target)) {
        pendingStatusChange.value = target
    } else {
        uiScope.launch {
            deviceStatusChangeCoroutine(target, manager, msgErr, statusApplyInProgress, statusChangeError)
        }
    }
}
