package com.garvimex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import com.garvimex.hid.DeviceManager
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Label of the USB switcher button: position of the active path in the list and the number of paths. */
@Composable
private fun RowScope.usbSwitcherButtonLabel(
    isDark: Boolean,
    usbHidPaths: State<List<String>>,
    activeUsbHidPath: State<String>,
) {
    val index = usbHidPaths.value.indexOf(activeUsbHidPath.value)
    // indexOf gives -1 when the active path is not in the list, shown as "?". An active path third
    // of five reads "USB: 3 / 5".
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
    activeUsbHidPath: State<String>,
    onlineMonitoringActive: State<Boolean>,
    uiScope: CoroutineScope,
    manager: DeviceManager,
    usbSwitcherExpanded: MutableState<Boolean>,
    usbSwitchPendingPath: MutableState<String?>,
    usbSwitchOnlineConfirmOpen: MutableState<Boolean>,
    ) {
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
                uiScope.launch {
                    // The confirm requirement follows the monitoring state at click time.
                    val switched = manager.switchToUsbPathSoft(
                        path = path,
                        requireOnlineConfirm = onlineMonitoringActive.value,
                    )
                    if (switched) {
                        // The menu closes only after a successful switch.
                        usbSwitcherExpanded.value = false
                    } else if (onlineMonitoringActive.value && activeUsbHidPath.value != path) {
                        usbSwitchPendingPath.value = path
                        usbSwitchOnlineConfirmOpen.value = true
                    }
                }
            },
        )
    }
}

/** Callback of the ECL file picker; a cancelled pick gives null. */
private fun loadPickedEclConfig(manager: DeviceManager, f: File?) {
    if (f != null) {
        manager.loadEclConfig(f)
    }
}

private fun confirmOnlineSwitch(
    uiScope: CoroutineScope,
    usbSwitchOnlineConfirmOpen: MutableState<Boolean>,
    manager: DeviceManager,
    target: String,
    usbSwitchPendingPath: MutableState<String?>,
) {
    usbSwitchOnlineConfirmOpen.value = false
    uiScope.launch {
        manager.switchToUsbPathSoft(target, requireOnlineConfirm = true)
    }
    // The launched switch already holds target, so clearing the pending path right away does not
    // affect it.
    usbSwitchPendingPath.value = null
}
