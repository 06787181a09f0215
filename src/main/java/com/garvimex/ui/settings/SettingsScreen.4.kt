package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import com.garvimex.common.dateTimeString
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LabeledField
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.time.Instant

// Date format section: OS sync switch, pattern fields, example and token hints,
// apply/default buttons and the status line.
@Composable
private fun ColumnScope.SettingsInnerContent(
    isDark: Boolean,
    dateUseSystemState: MutableState<Boolean>,
    dateTimePatternState: MutableState<String>,
    datePatternState: MutableState<String>,
    appLang: AppLanguage,
    dateFormatStatusState: MutableState<String>,
) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the label column all width the switch leaves, so long labels wrap
            // instead of pushing the switch off-screen.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    t(TrKey.SETTINGS_DATE_SYNC_OS),
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    t(TrKey.SETTINGS_DATE_SYNC_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
            // Toggling only writes the state; in this section it takes effect only once Apply or
            // Default passes it to applyDateSettings or resetDateSettings.
            Switch(
                checked = dateUseSystemState.value,
                onCheckedChange = { dateUseSystemState.value = it },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = Color.White,
                    checkedTrackColor = DS.blue600,
                ),
            )
        }

        Spacer(Modifier.height(8.dp))

        // The pattern fields stay editable whatever the sync switch holds; nothing here disables
        // them.
        LabeledField(
            label = t(TrKey.SETTINGS_DATE_PATTERN_DT),
            value = dateTimePatternState.value,
            onValueChange = { dateTimePatternState.value = it },
            isDark = isDark,
        )
        Spacer(Modifier.height(6.dp))
        LabeledField(
            label = t(TrKey.SETTINGS_DATE_PATTERN_D),
            value = datePatternState.value,
            onValueChange = { datePatternState.value = it },
            isDark = isDark,
        )

        Spacer(Modifier.height(8.dp))
        // Instant.now() is read on each recomposition, so the example time changes only when
        // something else triggers one, not on a timer.
        Text(
            text = "${t(TrKey.SETTINGS_DATE_EXAMPLE)} ${dateTimeString(Instant.now())}",
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Text(
            text = t(TrKey.SETTINGS_DATE_TOKENS),
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )

        Spacer(Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Both buttons carry weight 1, so the row splits equally between them after the 8 dp
            // gap.
            PrimaryButton(
                text = t(TrKey.SETTINGS_APPLY),
                onClick = {
                    applyDateSettings(
                        appLang, dateUseSystemState, dateTimePatternState,
                        datePatternState, dateFormatStatusState,
                    )
                },
                modifier = Modifier.weight(1f),
            )
            SecondaryButton(
                text = t(TrKey.SETTINGS_DEFAULT),
                onClick = {
                    resetDateSettings(
                        appLang, dateUseSystemState, dateTimePatternState,
                        datePatternState, dateFormatStatusState,
                    )
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
            )
        }

        // The status line and its spacer are composed only for non-blank text, so setting the
        // status to an empty or whitespace string hides both and removes the gap.
        if (dateFormatStatusState.value.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text(
                text = dateFormatStatusState.value,
                color = DS.green600,
                style = MaterialTheme.typography.labelSmall,
            )
        }
    }
}
