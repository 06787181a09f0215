package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS

// ==================== Components ====================
// ReadabilityStepperRow — labelled value with minus and plus stepper buttons.
@Composable
private fun ReadabilityStepperRow(
    isDark: Boolean,
    title: String,
    value: Int,
    min: Int,
    max: Int,
    onMinus: () -> Unit,
    onPlus: () -> Unit,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(
            text = "$title: $value",
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The row never clamps the value itself. The minus button is disabled once value
            // reaches min, so onMinus and onPlus must keep the value inside min..max on their own.
            StepperIconButton(
                isDark = isDark,
                isPlus = false,
                onClick = onMinus,
                enabled = value > min,
                modifier = Modifier.width(40.dp),
            )
            // weight(1f) gives the box all the width left after the two 40dp buttons and two 8dp
            // gaps. A 300dp row leaves 204dp.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp)
                    .background(DS.surface(isDark), RoundedCornerShape(8.dp))
                    .border(1.dp, DS.border(isDark), RoundedCornerShape(8.dp)),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = value.toString(),
                    color = DS.textPrimary(isDark),
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Plus is disabled once value reaches max. For example, with min 1, max 5 and value 5,
            // only minus responds.
            StepperIconButton(
                isDark = isDark,
                isPlus = true,
                onClick = onPlus,
                enabled = value < max,
                modifier = Modifier.width(40.dp),
            )
        }
    }
}
