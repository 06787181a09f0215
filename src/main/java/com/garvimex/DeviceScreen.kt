package com.garvimex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.hid.DeviceService
import com.garvimex.theme.AppCard

/**
 * Read-only card of a device's stored fields. isOnlineDevice comes from the caller rather than
 * from device, so the displayed status can differ from device.status.
 */
@Composable
private fun DeviceInfoCard(device: Device, isDark: Boolean, isOnlineDevice: Boolean) {
    val manager = DeviceService.manager
    val uiScope = rememberCoroutineScope()
    val appLang = LocalAppLanguage.current
    val statusMenuExpanded = remember { mutableStateOf(false) }
    val statusChangeError = remember { mutableStateOf<String?>(null) }
    val statusApplyInProgress = remember { mutableStateOf(false) }
    val pendingStatusChange = remember { mutableStateOf<Device?>(null) }
    val msgErr = loc("Не удалось изменить статус", "Failed to change status")
    // Verification state is reset whenever a different device is shown
    val verificationBusy = remember(device.serialNumber) { mutableStateOf(false) }
    // Keyed on the same serial number as verificationBusy, so a summary or error from one device
    // never appears under another.
    val verificationSummary = remember(device.serialNumber) { mutableStateOf<String?>(null) }
    val verificationError = remember(device.serialNumber) { mutableStateOf<String?>(null) }
    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(loc("Основные данные", "Basic data"), fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            // Missing optional fields show "-" instead of an empty row.
            InfoRow(loc("Наименование", "Name"), device.name ?: "-")
            InfoRow(loc("Локальный ID", "Local ID"), device.id.toString())
            // The label depends on both the live online flag and the stored status, and is
            // localized with appLang rather than loc.
            InfoRow(loc("Локальный статус", "Local status"), deviceAvailabilityText(isOnlineDevice, device.status, appLang))
            InfoRow(loc("Локальное подключение", "Local connection"), deviceConnectionTypeLabel(device.connectionType))
            InfoRow(loc("Серийник", "Serial number"), device.serialNumber.toString())
            InfoRow(loc("Геолокация (IMEI)", "Geolocation (IMEI)"), device.geoModuleImei ?: "-")
        }
    }
}
