package com.garvimex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox

@Composable
private fun DsCheckRow(
    checked: Boolean,
    label: String,
    onChange: (Boolean) -> Unit,
    isDark: Boolean,
    infoTooltip: String? = null,
) {
    Row(
        modifier = Modifier.padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        DsCheckbox(
            checked = checked,
            onCheckedChange = onChange,
            modifier = Modifier.size(20.dp),
            isDark = isDark,
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = label,
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.bodySmall,
        )
        // The help icon and its 4dp gap appear only when infoTooltip is non-null, so a null
        // tooltip leaves just the checkbox and label.
        if (infoTooltip != null) {
            Spacer(Modifier.width(4.dp))
            HoverTooltipHelpIcon(infoTooltip, isDark)
        }
    }
}

@Composable
private fun HazardDsField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    isDark: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
) {
    // The caller's modifier sets this column's width, and the text field below fills that width.
    Column(modifier = modifier, horizontalAlignment = Alignment.Start) {
        // The label may wrap to two lines, then is cut off, so long captions don't push the field
        // down further.
        Text(
            text = label,
            color = DS.textMuted(isDark),
            style = MaterialTheme.typography.labelSmall,
            maxLines = 2,
            modifier = Modifier.padding(bottom = 4.dp),
        )
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            enabled = enabled,
            textStyle = MaterialTheme.typography.bodySmall,
            colors = dsFieldColors(isDark),
        )
    }
}

/**
 * Both containers are transparent, so the field shows whatever is behind it and only the border
 * colour changes on focus.
 */
@Composable
private fun dsFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = DS.blue600,
    unfocusedBorderColor = DS.borderLight,
    focusedContainerColor = Color.Transparent,
    unfocusedContainerColor = Color.Transparent,
)
