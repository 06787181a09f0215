package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DangerButton
import com.garvimex.theme.PrimaryOutlineButton
import com.garvimex.theme.SubSectionTitle
import com.garvimex.theme.feedbackMessageTextColor
import com.garvimex.theme.feedbackMessageTone
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_rotate_right
import org.jetbrains.compose.resources.painterResource

// Danger zone of the data settings: the erase and error-reset buttons, which open their
// confirmations, and the device operation status shown under them when it is not blank.
@Composable
private fun ColumnScope.DangerZoneContent(
    isDark: Boolean,
    showEraseConfirm: MutableState<Boolean>,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String>
) {
    SubSectionTitle(t(TrKey.SETTINGS_DATA_DANGER), isDark = isDark)
    // Both buttons share a fixed 40 dp height so they line up in the row.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        // Both buttons only set their confirm flag to true; nothing here clears it again or runs
        // the erase or reset.
        DangerButton(
            modifier = Modifier.height(40.dp),
            text = t(TrKey.SETTINGS_DATA_ERASE),
            icon = painterResource(Res.drawable.ic_rotate_right),
            isDark = isDark,
            onClick = { showEraseConfirm.value = true }
        )
        PrimaryOutlineButton(
            modifier = Modifier.height(40.dp),
            text = t(TrKey.SETTINGS_LEGACY_MR_YES_BUTTON),
            icon = painterResource(Res.drawable.ic_rotate_right),
            isDark = isDark,
            onClick = { showErrorResetConfirm.value = true }
        )
    }
    // An empty or whitespace-only status hides both the text and its spacer, so no gap is left
    // under the buttons.
    if (deviceOpsStatus.value.isNotBlank()) {
        Spacer(modifier = Modifier.height(6.dp))
        // The tone comes from the status text itself, so the colour follows what the message says
        // rather than a separate flag.
        val statusTone = deviceOpsStatus.value.feedbackMessageTone()
        Text(
            text = deviceOpsStatus.value,
            color = statusTone.feedbackMessageTextColor(isDark),
            style = MaterialTheme.typography.labelSmall
        )
    }
}
