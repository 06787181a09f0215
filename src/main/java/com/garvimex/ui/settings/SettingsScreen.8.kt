package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.SecondaryButton

// ---- Destructive erase ----------------------------------------------------

@Composable
private fun EraseConfirmContent(
    isDark: Boolean,
    manager: DeviceManager,
    appLang: AppLanguage,
    showEraseConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String?>,
) {
    // Confirmation card: title, explanation, and cancel / erase buttons.
    Column(
        modifier = Modifier
            .widthIn(min = 360.dp, max = 440.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(DS.surface(isDark), RoundedCornerShape(16.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(16.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Title and body come from t(), so the wording follows the current translation.
        Text(t(TrKey.SETTINGS_ERASE_TITLE), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold, color = DS.textPrimary(isDark))
        Text(t(TrKey.SETTINGS_ERASE_TEXT), style = MaterialTheme.typography.bodySmall, color = DS.textMuted(isDark), lineHeight = 19.sp)

        // Both buttons take weight(1f) and the same 44dp height, so they split the row evenly.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Cancel only hides the card. It never touches the manager or deviceOpsStatus, so
            // dismissing leaves the device and any earlier status message as they were.
            SecondaryButton(
                text = t(TrKey.SETTINGS_CANCEL),
                onClick = { showEraseConfirm.value = false },
                isDark = isDark,
                modifier = Modifier.weight(1f).height(44.dp),
            )
            // The only path to the erase from this card. The manager, language and both state
            // holders go to eraseConfirmAction, so whether the card closes and what status is
            // shown afterwards are decided there. The red fill marks this as the destructive
            // choice.
            Button(
                onClick = { eraseConfirmAction(manager, appLang, showEraseConfirm, deviceOpsStatus) },
                modifier = Modifier.weight(1f).height(44.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = DS.red600,
                    contentColor = Color.White,
                ),
                shape = RoundedCornerShape(10.dp),
            ) {
                Text(
                    t(TrKey.SETTINGS_ERASE_ACTION),
                    style = MaterialTheme.typography.labelMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}
