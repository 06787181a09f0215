package com.garvimex.ui.settings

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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.t
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton

// Confirmation card for the legacy MR-YES step: cancel closes it, confirm runs the action.
@Composable
private fun SettingsScreenContent(
    isDark: Boolean,
    manager: DeviceManager,
    appLang: AppLanguage,
    showErrorResetConfirm: MutableState<Boolean>,
    deviceOpsStatus: MutableState<String?>
) {
    // The background and border share one shape, so the border follows the rounded corners. The
    // padding comes after the border, so the content sits inside it.
    Column(
        Modifier
            .widthIn(max = 440.dp)
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TITLE),
            color = DS.textPrimary(isDark),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall
        )
        Text(
            t(TrKey.SETTINGS_LEGACY_MR_YES_TEXT),
            color = DS.textSub(isDark),
            style = MaterialTheme.typography.bodySmall
        )
        // Both buttons take weight(1f), so they split the row equally after the 8.dp gap.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // With no remember keys, this lambda keeps the showErrorResetConfirm from first
            // composition. Setting it to false closes the card.
            SecondaryButton(
                t(TrKey.SETTINGS_CANCEL),
                remember { { showErrorResetConfirm.value = false } },
                isDark,
                Modifier.weight(1f)
            )
            // The lambda is rebuilt only when manager or appLang changes. The state holders
            // captured on first composition stay in use, so callers should keep passing the same
            // ones.
            PrimaryButton(
                t(TrKey.SETTINGS_LEGACY_MR_YES_CONFIRM),
                remember(manager, appLang) {
                    { runPrimaryAction(manager, appLang, showErrorResetConfirm, deviceOpsStatus) }
                },
                Modifier.weight(1f)
            )
        }
    }
}
