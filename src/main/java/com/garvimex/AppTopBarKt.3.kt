package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import kotlinx.coroutines.CoroutineScope

/** Card asking the user to confirm switching the USB device while it is online. */
@Composable
private fun usbSwitchConfirmContent(
    isDark: Boolean,
    uiScope: CoroutineScope,
    manager: DeviceManager,
    target: String,
    usbSwitchOnlineConfirmOpenDelegate: MutableState<Boolean>,
    usbSwitchPendingPathDelegate: MutableState<String?>,
) {
    // Background and border share the same 12dp shape so the outline follows the rounded fill.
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
            // The click lambda is remembered without keys, so it keeps the two state holders from
            // the first composition. Cancel only closes the card and drops the pending path; it
            // never calls the manager.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                remember {
                    {
                        usbSwitchOnlineConfirmOpenDelegate.value = false
                        usbSwitchPendingPathDelegate.value = null
                    }
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
            // The click lambda is keyed on uiScope, manager and target, so a new target path
            // rebuilds it and the switch is never sent for a stale path.
            PrimaryButton(
                t(TrKey.TOPBAR_USB_SWITCH_CONFIRM),
                onClick =
                    remember(uiScope, manager, target) {
                        {
                            // The card closes and the pending path clears before the manager call,
                            // so both are already reset if that call throws.
                            usbSwitchOnlineConfirmOpenDelegate.value = false
                            usbSwitchPendingPathDelegate.value = null
                            manager.confirmUsbSwitchAfterPathVerified(target, uiScope)
                        }
                    },
                modifier = Modifier.weight(1f),
            )
        }
    }
}
