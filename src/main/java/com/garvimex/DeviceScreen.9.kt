package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.theme.DS
import java.time.Instant

/**
 * Extension on ColumnScope, so it can only be called inside a Column. sysTime arrives already
 * formatted, while deviceTime is formatted here.
 */
@Composable
private fun ColumnScope.TimeSyncCardContent(
    isDark: Boolean,
    sysTime: String,
    deviceTime: Instant?,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both columns have weight 1f, so each takes half the width left after the 16 dp gap.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = loc("Системное время", "System time"),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark)
            )
            Text(
                text = sysTime,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = DS.textPrimary(isDark)
            )
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = loc("Время устройства", "Device time"),
                style = MaterialTheme.typography.labelSmall,
                color = DS.textMuted(isDark)
            )
            // A null deviceTime shows a dash instead of an empty line.
            Text(
                text = deviceTime?.let { fmtDateTime(it) } ?: "—",
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                color = DS.textPrimary(isDark)
            )
        }
    }
}
