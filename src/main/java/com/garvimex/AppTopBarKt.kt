package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.theme.LocalThemeIsDark
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import norvonix.common.generated.resources.ic_cpu
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import org.jetbrains.compose.resources.painterResource

@Composable
fun AppTopBar() {
    // The bar's colours are chosen here from the theme's dark flag, not from MaterialTheme
    // colours.
    val isDark = LocalThemeIsDark.current.value
    val bg = if (isDark) Color(0xFF18181B) else Color(0xFFFFFFFF)
    val border = if (isDark) Color(0xFF27272A) else Color(0xFFE5E7EB)
    val deviceManager = DeviceService.manager
    val scope = rememberCoroutineScope()
    val uiDevice by deviceManager.uiDevice.collectAsState()
    val offlineEclFileName by deviceManager.offlineEclFileName.collectAsState()
    val deviceTime by deviceManager.deviceTime.collectAsState()
    val lastMeasure by deviceManager.lastMeasure.collectAsState()
    val isDeviceBusy by deviceManager.isLoadingState.collectAsState()
    val usbHidPaths by deviceManager.usbHidPaths.collectAsState()
    val activeUsbHidPath by deviceManager.activeUsbHidPath.collectAsState()
    val onlineMonitoringActive by deviceManager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val onlineMonitoringPhase by deviceManager.onlineMonitoringPhase.collectAsState()
    var usbSwitcherExpanded by remember { mutableStateOf(false) }
    var usbSwitchTargetPath by remember { mutableStateOf<String?>(null) }
    var showOnlineUsbConfirm by remember { mutableStateOf(false) }
    val devicesScroll = rememberScrollState()

    // Poll device time (and the last measure while online monitoring is off) once a second.
    LaunchedEffect(deviceManager.device, isDeviceBusy, onlineMonitoringActive) {
        while (isActive) {
            // Nothing is polled while the manager reports busy, so these reads never overlap
            // another device operation. The loop keeps ticking and resumes on its own once the key
            // changes back.
            if (deviceManager.device != null && !isDeviceBusy) {
                deviceManager.getDeviceTime()
                // While online monitoring is active, the last measure is not refreshed from this
                // loop. Only the device time keeps polling.
                if (!onlineMonitoringActive) {
                    deviceManager.refreshLastMeasure()
                }
            }
            // The delay comes after the calls, so the first poll runs immediately. Each period is
            // one second plus however long the calls take.
            delay(1000)
        }
    }

    val device = uiDevice
    val hasDevice = deviceManager.device != null
    // A connected device takes precedence: the offline file state counts only when no live device
    // is present.
    val hasOfflineEcl = !hasDevice && deviceManager.offlineDevice.value != null

    // With no device the model name is empty, and the title below falls back to "EClerk".
    val modelName = device?.typeTitle.orEmpty()
    val snInfo = device?.name ?: loc("Не подключено", "Not connected")
    val channelsShown = device?.type?.uiChannelEntries().orEmpty()
    // UNKNOWN stands in when nothing is connected, so the unit and format helpers always get a
    // non-null type.
    val deviceTypeForTopBar = device?.type ?: DeviceType.UNKNOWN

    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth()
                .background(bg)
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // weight(1f) gives this block whatever width the live-value row leaves. It scrolls
                // horizontally instead of squeezing the right side.
                Box(modifier = Modifier.weight(1f).horizontalScroll(devicesScroll)) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(16.dp)) {
                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_cpu),
                                contentDescription = null,
                                modifier = Modifier.size(20.dp),
                                tint = if (isDark) Color(0xFF60A5FA) else Color(0xFF2563EB),
                            )
                            Column {
                                Text(
                                    text = modelName.ifEmpty { "EClerk" },
                                    color = if (isDark) Color.White else Color(0xFF111827),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                                Text(
                                    text = snInfo,
                                    color = if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                            }
                        }

                        // The switcher appears only when there is a real choice. With zero or one
                        // HID path it is hidden.
                        if (usbHidPaths.size > 1) {
                            Box {
                                TextButton(
                                    onClick = { usbSwitcherExpanded = true },
                                    enabled = !isDeviceBusy,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                ) {
                                    usbHidRowContent(
                                        isDark = isDark,
                                        paths = usbHidPaths,
                                        activePath = activeUsbHidPath,
                                    )
                                }
                                DropdownMenu(
                                    expanded = usbSwitcherExpanded,
                                    onDismissRequest = { usbSwitcherExpanded = false },
                                    modifier = Modifier.widthIn(min = 280.dp, max = 480.dp),
                                ) {
                                    // Expansion, target path and confirm flag live in AppTopBar
                                    // rather than in the menu. That way the confirm dialog below
                                    // can read them after the menu closes.
                                    usbSwitcherMenuContent(
                                        paths = usbHidPaths,
                                        activePath = activeUsbHidPath,
                                        onlineMonitoringActive = onlineMonitoringActive,
                                        scope = scope,
                                        deviceManager = deviceManager,
                                        usbSwitcherExpanded = usbSwitcherExpanded,
                                        setUsbSwitcherExpanded = { usbSwitcherExpanded = it },
                                        usbSwitchTargetPath = usbSwitchTargetPath,
                                        setUsbSwitchTargetPath = { usbSwitchTargetPath = it },
                                        showOnlineUsbConfirm = showOnlineUsbConfirm,
                                        setShowOnlineUsbConfirm = { showOnlineUsbConfirm = it },
                                    )
                                }
                            }
                        }

                        Box(Modifier.width(1.dp).height(30.dp).background(if (isDark) Color(0xFF3F3F46) else Color(0xFFD1D5DB)))

                        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                            Icon(
                                painter = painterResource(Res.drawable.ic_clock),
                                contentDescription = null,
                                modifier = Modifier.size(16.dp),
                                tint = if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                            )
                            Column {
                                Text(
                                    text = t(TrKey.TOPBAR_DEVICE_TIME),
                                    color = if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                                    style = MaterialTheme.typography.labelSmall,
                                )
                                // The dash is shown until the first device time has been read.
                                Text(
                                    text = deviceTime?.let { fmtFull(it) } ?: "—",
                                    color = if (isDark) Color.White else Color(0xFF111827),
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                        OnlineBadge(hasDevice = hasDevice, hasOfflineEcl = hasOfflineEcl, isDark = isDark)
                        // The recording badge is shown only for a live device whose status is ON.
                        // The Paused label replaces the recording label only in the
                        // PausedOpenSession phase.
                        if (hasDevice && device?.status == DeviceStatus.ON) {
                            val recordingLabel = if (onlineMonitoringPhase == OnlineMonitoringPhase.PausedOpenSession) {
                                t(TrKey.TOPBAR_UI_PAUSED)
                            } else {
                                t(TrKey.TOPBAR_DEVICE_RECORDING)
                            }
                            DeviceRecordingBadge(text = recordingLabel, isDark = isDark)
                        }
                    }
                }

                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // A connected device that has no measure yet, or whose type lists no channels,
                    // shows an empty area here. The offline file row and the not-connected text
                    // appear only without a live device.
                    if (lastMeasure == null || channelsShown.isEmpty()) {
                        if (hasOfflineEcl) {
                            Row(
                                modifier = Modifier.widthIn(max = 520.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(10.dp),
                            ) {
                                Box(modifier = Modifier.widthIn(max = 340.dp)) {
                                    Text(
                                        text = "${t(TrKey.TOPBAR_OFFLINE_FILE_PREFIX)}${offlineEclFileName ?: "—"}",
                                        color = if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280),
                                        style = MaterialTheme.typography.bodySmall,
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.fillMaxWidth(),
                                    )
                                }
                                OutlinedButton(
                                    onClick = { pickOpenEclFileAsync { file -> onPickOfflineFile(deviceManager, file) } },
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                ) {
                                    openOfflineFileButtonContent()
                                }
                            }
                        } else if (!hasDevice) {
                            Text(
                                text = t(TrKey.TOPBAR_NOT_CONNECTED_SHORT),
                                color = if (isDark) Color(0xFF6B7280) else Color(0xFFBDBDBD),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    } else {
                        // rawIndex indexes into lastMeasure.values. getOrNull turns a shorter
                        // values list into "—" instead of throwing.
                        channelsShown.forEach { (rawIndex, ch) ->
                            val value = lastMeasure?.values?.getOrNull(rawIndex)
                            LiveChip(
                                label = ch.chName,
                                unit = displayChannelUnit(deviceTypeForTopBar, rawIndex, LocalAppLanguage.current),
                                value = value?.let { formatChannelValue(it, deviceTypeForTopBar, rawIndex) } ?: "—",
                                channelType = ch.chType,
                                isDark = isDark,
                            )
                        }
                    }
                }
            }
            HorizontalDivider(color = border)
        }
        // The dialog sits at the outer Box level, outside the dropdown, so it stays on screen
        // after the menu collapses. It needs both the flag and a target path.
        if (showOnlineUsbConfirm && usbSwitchTargetPath != null) {
            // The state delegate cannot smart-cast, so the non-null value checked just above is
            // copied into a local.
            val target = usbSwitchTargetPath!!
            // Dismissing clears the target as well as the flag, so a later confirm never reuses an
            // old path.
            Dialog(
                onDismissRequest = {
                    showOnlineUsbConfirm = false
                    usbSwitchTargetPath = null
                },
            ) {
                confirmDialogContent(
                    isDark = isDark,
                    scope = scope,
                    deviceManager = deviceManager,
                    targetPath = target,
                    showOnlineUsbConfirm = showOnlineUsbConfirm,
                    setShowOnlineUsbConfirm = { showOnlineUsbConfirm = it },
                    setUsbSwitchTargetPath = { usbSwitchTargetPath = it },
                )
            }
        }
    }
}
