/*
 * Renders the application's top bar from the state of the shared device manager, and lets the user
 * switch between USB HID paths. AppTopBar collects the manager's flows as Compose state and polls
 * the device time and last measure once a second. It shows the device identity, a USB switcher
 * when more than one HID path exists, the device time, the connection and recording badges, and
 * either live channel chips or an offline-file or not-connected area. A dropdown pick goes through
 * onUsbPathSelected, which either switches at once or stores a pending path and raises a
 * confirmation flag. AppTopBar watches that flag to open a dialog whose confirm button performs
 * the switch. The MutableState holders are created once in AppTopBar and passed down, so the
 * helpers write the same state the bar reads.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceStatus
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit
import com.garvimex.device.formatChannelValue
import com.garvimex.hid.DeviceManager
import com.garvimex.hid.DeviceService
import com.garvimex.hid.OnlineMonitoringPhase
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_clock
import norvonix.common.generated.resources.ic_cpu
import norvonix.common.generated.resources.ic_nav_chart
import norvonix.common.generated.resources.ic_speed
import norvonix.common.generated.resources.ic_thermostat
import norvonix.common.generated.resources.ic_water_drop
import org.jetbrains.compose.resources.painterResource

/**
 * Top-level bar composable with no parameters; everything it shows comes from
 * DeviceService.manager and the theme local, and every action is sent back to that manager.
 */
@Composable
fun AppTopBar() {
    // Theme flag read from a composition local; nearly every colour below is chosen between two
    // values by it.
    val isDark = LocalThemeIsDark.current.value
    val bg = if (isDark) Color(0xFF18181B) else Color(0xFFFFFFFF)
    val border = if (isDark) Color(0xFF27272A) else Color(0xFFE5E7EB)
    val deviceManager = DeviceService.manager
    val scope = rememberCoroutineScope()
    // Each collectAsState turns a manager flow into Compose state, so a new emission recomposes
    // only the readers of that value.
    val uiDevice by deviceManager.uiDevice.collectAsState()
    val offlineEclFileName by deviceManager.offlineEclFileName.collectAsState()
    val deviceTime by deviceManager.deviceTime.collectAsState()
    val lastMeasure by deviceManager.lastMeasure.collectAsState()
    // While the device is busy, the USB switcher button is disabled and the polling loop skips its
    // calls.
    val isDeviceBusy by deviceManager.isLoadingState.collectAsState()
    // The USB switcher pieces below take the State holders themselves, so these are kept as
    // holders and read through delegates here.
    val usbHidPathsState = deviceManager.usbHidPaths.collectAsState()
    val usbHidPaths by usbHidPathsState
    val activeUsbHidPathState = deviceManager.activeUsbHidPath.collectAsState()
    // This holder is also handed to the dropdown, which reads it when an item is clicked, so the
    // online check uses the value at click time.
    val onlineMonitoringActiveState = deviceManager.onlineMonitoringActiveForActiveDevice.collectAsState()
    val onlineMonitoringActive by onlineMonitoringActiveState
    val onlineMonitoringPhase by deviceManager.onlineMonitoringPhase.collectAsState()
    // Local UI state is remembered here and passed down as holders: the dropdown's open flag, the
    // path waiting for confirmation and the confirmation dialog's flag.
    val usbSwitcherExpandedState = remember { mutableStateOf(false) }
    var usbSwitcherExpanded by usbSwitcherExpandedState
    // Non-null only while a switch made during online monitoring waits for the user's answer; the
    // dialog and its buttons reset it to null.
    val usbSwitchTargetPathState = remember { mutableStateOf<String?>(null) }
    val usbSwitchTargetPath by usbSwitchTargetPathState
    val showOnlineUsbConfirmState = remember { mutableStateOf(false) }
    val showOnlineUsbConfirm by showOnlineUsbConfirmState
    val devicesScroll = rememberScrollState()

    // Poll device time (and the last measure while online monitoring is off) once a second.
    LaunchedEffect(deviceManager.device, isDeviceBusy, onlineMonitoringActive) {
        // The effect is keyed on the device, the busy flag and the monitoring flag, so a change in
        // any of them cancels the loop and starts a new one, and the captured flags stay fixed for
        // each run.
        while (isActive) {
            // With no device, or while it is busy, nothing is requested, but the loop keeps
            // ticking so it resumes without a restart once the condition clears.
            if (deviceManager.device != null && !isDeviceBusy) {
                deviceManager.getDeviceTime()
                // The last measure is polled here only while online monitoring is off.
                if (!onlineMonitoringActive) {
                    deviceManager.refreshLastMeasure()
                }
            }
            // One-second pause, added after the calls above, so each tick takes a second plus the
            // time those calls take; delay is also where cancellation is seen.
            delay(1000)
        }
    }

    val device = uiDevice
    // Connection is judged by the manager's device, not by the UI copy, so the badge and the
    // polling agree on the same source.
    val hasDevice = deviceManager.device != null
    // The offline-file mode applies only when no live device is present; a connected device always
    // takes precedence over a loaded ECL file.
    val hasOfflineEcl = !hasDevice && deviceManager.offlineDevice.value != null

    // Empty when no device is present, which makes the title below fall back to its fixed text.
    val modelName = device?.typeTitle.orEmpty()
    val snInfo = device?.name ?: loc("Не подключено", "Not connected")
    // Pairs of raw channel index and channel; the raw index selects the value in the last measure.
    // With no device the list is empty, so the chip branch is never reached.
    val channelsShown = device?.type?.uiChannelEntries().orEmpty()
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
                // The left group takes all the width not used by the right-hand chips and scrolls
                // horizontally, so long content scrolls instead of pushing the chips out.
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

                        // With zero or one HID path there is nothing to switch to, so the switcher
                        // is left out entirely.
                        if (usbHidPaths.size > 1) {
                            Box {
                                TextButton(
                                    onClick = { usbSwitcherExpanded = true },
                                    enabled = !isDeviceBusy,
                                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
                                ) {
                                    usbSwitcherButtonLabel(
                                        isDark = isDark,
                                        usbHidPaths = usbHidPathsState,
                                        activeUsbHidPath = activeUsbHidPathState,
                                    )
                                }
                                // The menu is anchored to the surrounding Box, so it opens under
                                // the switcher button.
                                DropdownMenu(
                                    expanded = usbSwitcherExpanded,
                                    onDismissRequest = { usbSwitcherExpanded = false },
                                    modifier = Modifier.widthIn(min = 280.dp, max = 480.dp),
                                ) {
                                    // The helpers receive the State holders rather than plain
                                    // values, so clicks read the newest active path and monitoring
                                    // flag and can write the dropdown and dialog state directly.
                                    usbPathDropdownItems(
                                        usbHidPaths = usbHidPathsState,
                                        activeUsbHidPath = activeUsbHidPathState,
                                        onlineMonitoringActive = onlineMonitoringActiveState,
                                        uiScope = scope,
                                        manager = deviceManager,
                                        usbSwitcherExpanded = usbSwitcherExpandedState,
                                        usbSwitchPendingPath = usbSwitchTargetPathState,
                                        usbSwitchOnlineConfirmOpen = showOnlineUsbConfirmState,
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
                                Text(
                                    text = deviceTime?.let { fmtFull(it) } ?: "—",
                                    color = if (isDark) Color.White else Color(0xFF111827),
                                    fontSize = 13.sp,
                                    fontFamily = FontFamily.Monospace,
                                    fontWeight = FontWeight.Medium,
                                )
                            }
                        }
                        OnlineBadge(connected = hasDevice, offlineFromEcl = hasOfflineEcl, isDark = isDark)
                        // The recording badge appears only for a connected device whose status is
                        // ON; its label switches to the paused text when the monitoring phase is
                        // PausedOpenSession.
                        if (hasDevice && device?.status == DeviceStatus.ON) {
                            val recordingLabel = if (onlineMonitoringPhase == OnlineMonitoringPhase.PausedOpenSession) {
                                t(TrKey.TOPBAR_UI_PAUSED)
                            } else {
                                t(TrKey.TOPBAR_DEVICE_RECORDING)
                            }
                            DeviceRecordingBadge(label = recordingLabel, isDark = isDark)
                        }
                    }
                }

                Row(
                    modifier = Modifier.padding(start = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // With no measurement or no channels, an offline ECL file shows its name and a
                    // picker, and a missing device shows the not-connected text. A connected
                    // device that has no measure yet leaves this row empty.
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
                                    onClick = { pickOpenEclFileAsync { file -> loadPickedEclConfig(deviceManager, file) } },
                                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                                ) {
                                    Text(t(TrKey.TOPBAR_OTHER_FILE))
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
                        // For each shown channel the value is looked up by raw index; getOrNull
                        // turns an index beyond the list into null, shown as a dash. For example,
                        // with two values and raw index 3, the chip reads "— " plus the unit.
                        channelsShown.forEach { (rawIndex, ch) ->
                            val value = lastMeasure?.values?.getOrNull(rawIndex)
                            LiveChip(
                                name = ch.chName,
                                unit = displayChannelUnit(deviceTypeForTopBar, rawIndex, LocalAppLanguage.current),
                                value = value?.let { formatChannelValue(it, deviceTypeForTopBar, rawIndex) } ?: "—",
                                type = ch.chType,
                                isDark = isDark,
                            )
                        }
                    }
                }
            }
            HorizontalDivider(color = border)
        }
        // The dialog needs both the open flag and a pending path, so clearing either of them
        // closes it.
        if (showOnlineUsbConfirm && usbSwitchTargetPath != null) {
            // The non-null check just above makes this assertion hold, and it fixes the target for
            // this composition.
            val target = usbSwitchTargetPath!!
            // Dismissing by clicking outside resets both holders, exactly like the cancel button,
            // so no pending switch is left behind.
            Dialog(
                onDismissRequest = {
                    showOnlineUsbConfirmState.value = false
                    usbSwitchTargetPathState.value = null
                },
            ) {
                usbSwitchConfirmContent(
                    isDark = isDark,
                    uiScope = scope,
                    manager = deviceManager,
                    target = target,
                    usbSwitchOnlineConfirmOpenState = showOnlineUsbConfirmState,
                    usbSwitchPendingPathState = usbSwitchTargetPathState,
                )
            }
        }
    }
}

/**
 * Pill badge with a dot and a label for a device whose status is ON; the background is the
 * foreground colour at a lower alpha, slightly stronger in dark theme.
 */
@Composable
private fun DeviceRecordingBadge(label: String, isDark: Boolean) {
    val bg = Color(0xFFD97706).copy(alpha = if (isDark) 0.2f else 0.14f)
    val fg = Color(0xFFD97706)
    // A corner radius far larger than the badge's height rounds both ends fully, giving a capsule
    // shape.
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(fg))
        Text(
            text = label,
            color = fg,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/**
 * Бейдж статуса связи.
 * - online: сервер подключён, зелёный бейдж
 * - offline from ECL: синий бейдж (данные из файла)
 * - offline default: серый бейдж
 */
@Composable
private fun OnlineBadge(
    connected: Boolean,
    offlineFromEcl: Boolean,
    isDark: Boolean,
) {
    // The conditions are tested in order, so connected wins over offlineFromEcl; AppTopBar never
    // passes both as true, because hasOfflineEcl requires no device.
    val bg = when {
        connected -> Color(0xFF16A34A).copy(alpha = 0.12f)
        offlineFromEcl -> if (isDark) Color(0xFF1E3A5F).copy(alpha = 0.50f) else Color(0xFFDBEAFE)
        else -> if (isDark) Color(0xFF3F3F46) else Color(0xFFF3F4F6)
    }
    val fg = when {
        connected -> Color(0xFF16A34A)
        offlineFromEcl -> if (isDark) Color(0xFF93C5FD) else Color(0xFF2563EB)
        else -> if (isDark) Color(0xFF6B7280) else Color(0xFF9CA3AF)
    }
    val dot = when {
        connected -> Color(0xFF22C55E)
        offlineFromEcl -> if (isDark) Color(0xFF60A5FA) else Color(0xFF2563EB)
        else -> Color(0xFF9CA3AF)
    }
    val label = when {
        connected -> t(TrKey.TOPBAR_STATUS_ONLINE)
        offlineFromEcl -> t(TrKey.TOPBAR_STATUS_FROM_FILE)
        else -> t(TrKey.TOPBAR_STATUS_OFFLINE)
    }
    Row(
        modifier = Modifier
            .background(bg, RoundedCornerShape(999.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(7.dp).clip(CircleShape).background(dot))
        Text(
            text = label,
            color = fg,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.labelSmall
        )
    }
}

/** Label of the USB switcher button: position of the active path in the list and the number of paths. */
@Composable
private fun RowScope.usbSwitcherButtonLabel(
    isDark: Boolean,
    usbHidPaths: State<List<String>>,
    activeUsbHidPath: State<String?>,
) {
    // indexOf gives -1 when the active path is null or not in the list, and the label then shows
    // "?". For example, paths [a, b, c] with b active give "USB: 2 / 3".
    val index = usbHidPaths.value.indexOf(activeUsbHidPath.value)
    val n = if (index >= 0) (index + 1).toString() else "?"
    Text(
        "USB: $n / ${usbHidPaths.value.size} \u25be",
        color = if (isDark) Color(0xFF93C5FD) else Color(0xFF2563EB),
        maxLines = 1,
        style = MaterialTheme.typography.labelSmall,
    )
}

/** Пункты списка USB HID; выбранный путь выделен полужирным. */
@Composable
private fun usbPathDropdownItems(
    usbHidPaths: State<List<String>>,
    activeUsbHidPath: State<String?>,
    onlineMonitoringActive: State<Boolean>,
    uiScope: CoroutineScope,
    manager: DeviceManager,
    usbSwitcherExpanded: MutableState<Boolean>,
    usbSwitchPendingPath: MutableState<String?>,
    usbSwitchOnlineConfirmOpen: MutableState<Boolean>,
    ) {
    // One item per path, in list order; the text comes from the manager's display label and is cut
    // to two lines.
    usbHidPaths.value.forEach { path ->
        val selected = path == activeUsbHidPath.value
        DropdownMenuItem(
            text = {
                Text(
                    manager.usbPathDisplayLabel(path),
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
                )
            },
            onClick = {
                onUsbPathSelected(
                    path,
                    uiScope,
                    usbSwitcherExpanded,
                    activeUsbHidPath,
                    onlineMonitoringActive,
                    usbSwitchPendingPath,
                    usbSwitchOnlineConfirmOpen,
                    manager,
                )
            },
        )
    }
}

/** Callback of the ECL file picker; a cancelled pick gives null. */
private fun loadPickedEclConfig(manager: DeviceManager, f: File?) {
    // A cancelled pick changes nothing; the current offline file and its state stay as they were.
    if (f != null) {
        manager.loadEclConfig(f)
    }
}

/**
 * Chip for one live channel: an icon and tint chosen by channel type, the channel name, and the
 * value with its unit.
 */
@Composable
private fun LiveChip(name: String, unit: String, value: String, type: DeviceChannel.Type, isDark: Boolean) {
    // Both pressure types share one icon; any type not listed gets the generic chart icon and a
    // neutral tint.
    val (icon, iconTint) = when (type) {
        DeviceChannel.Type.TEMPERATURE -> painterResource(Res.drawable.ic_thermostat) to Color(0xFFEF4444)
        DeviceChannel.Type.WETNESS -> painterResource(Res.drawable.ic_water_drop) to Color(0xFF3B82F6)
        DeviceChannel.Type.PRESSURE, DeviceChannel.Type.PRESSURE_KGF -> painterResource(Res.drawable.ic_speed) to Color(0xFF8B5CF6)
        else -> painterResource(Res.drawable.ic_nav_chart) to Color(0xFF6B7280)
    }
    Row(
        modifier = Modifier
            .background(
                if (isDark) Color(0xFF27272A) else Color(0xFFF9FAFB),
                RoundedCornerShape(8.dp)
            )
            .padding(horizontal = 12.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Icon(icon, null, Modifier.size(16.dp), tint = iconTint)
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top
        ) {
            // Modifier and colour are passed positionally here, in the order of Text's parameters.
            Text(name, Modifier, if (isDark) Color(0xFF9CA3AF) else Color(0xFF6B7280), style = MaterialTheme.typography.labelSmall)
            // Value and unit are joined by a space, so a missing value still shows its unit after
            // the dash.
            Text(
                text = "$value $unit",
                Modifier, if (isDark) Color.White else Color(0xFF111827), fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }
}

/**
 * An instant at or before the epoch, such as Instant.EPOCH, counts as having no time and shows a
 * dash; any later time goes to dateTimeString.
 */
private fun fmtFull(i: Instant) = if (i.epochSecond <= 0L) "—" else dateTimeString(i)

// Closes the switcher; while online monitoring runs, a switch to another path waits for confirmation.
private fun onUsbPathSelected(
    path: String,
    uiScope: CoroutineScope,
    usbSwitcherExpanded: MutableState<Boolean>,
    activeUsbHidPath: State<String?>,
    onlineMonitoringActive: State<Boolean>,
    usbSwitchPendingPath: MutableState<String?>,
    usbSwitchOnlineConfirmOpen: MutableState<Boolean>,
    manager: DeviceManager
) {
    // The menu closes on every pick, including a pick of the path that is already active.
    usbSwitcherExpanded.value = false
    // Choosing the active path again triggers no switch and no dialog.
    if (path == activeUsbHidPath.value) return
    // During online monitoring the path is only stored and the dialog flag raised; the switch
    // waits for the confirm button in usbSwitchConfirmContent.
    if (onlineMonitoringActive.value) {
        usbSwitchPendingPath.value = path
        usbSwitchOnlineConfirmOpen.value = true
    } else {
        // The launch uses the composition's scope, so the switch is cancelled if the top bar
        // leaves the composition while it runs.
        uiScope.launch { switchUsbPath(manager, path) }
    }
}

/** Card asking the user to confirm switching the USB device while it is online. */
@Composable
private fun usbSwitchConfirmContent(
    isDark: Boolean,
    uiScope: CoroutineScope,
    manager: DeviceManager,
    target: String,
    usbSwitchOnlineConfirmOpenState: MutableState<Boolean>,
    usbSwitchPendingPathState: MutableState<String?>,
) {
    // Dialog card limited to 400 dp wide, with the design-system surface, border and rounded
    // corners.
    Column(
        modifier =
            Modifier.widthIn(max = 400.dp)
                .background(DS.surface(isDark), RoundedCornerShape(12.dp))
                .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
                .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = t(TrKey.TOPBAR_USB_SWITCH_ONLINE_TITLE),
            style = MaterialTheme.typography.titleSmall,
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = t(TrKey.TOPBAR_USB_SWITCH_ONLINE_BODY),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.bodyMedium,
            lineHeight = 22.sp,
        )
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The cancel lambda is remembered without keys; this is enough because AppTopBar
            // remembers the two holders and always passes the same objects.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                remember {
                    {
                        usbSwitchOnlineConfirmOpenState.value = false
                        usbSwitchPendingPathState.value = null
                    }
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
            // The confirm lambda is rebuilt when the scope, manager or target changes, so it
            // always switches to the path currently shown. Both holders are cleared before the
            // launch, so the dialog closes at once while the switch runs.
            PrimaryButton(
                t(TrKey.TOPBAR_USB_SWITCH_CONFIRM),
                onClick =
                    remember(uiScope, manager, target) {
                        {
                            usbSwitchOnlineConfirmOpenState.value = false
                            usbSwitchPendingPathState.value = null
                            uiScope.launch { switchUsbTarget(manager, target) }
                        }
                    },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Immediate switch, used when online monitoring is off; it suspends until the manager's
 * switchActiveUsbDeviceSuspend returns.
 */
suspend fun switchUsbPath(manager: DeviceManager, path: String) {
            manager.switchActiveUsbDeviceSuspend(path)
        }

/**
 * Switch launched after the user confirms during online monitoring; it hands the target to the
 * same manager call as switchUsbPath.
 */
suspend fun switchUsbTarget(manager: DeviceManager, target: String) {
    manager.switchActiveUsbDeviceSuspend(target)
}
