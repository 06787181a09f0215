package com.garvimex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.theme.DS

@Composable
private fun StatLabel(label: String, value: String, color: Color) {
    Column(
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The caption reuses the value's color at 70% alpha, so each label and value pair stays in
        // one hue.
        Text(label, color = color.copy(alpha = 0.7f), fontSize = 8.sp)
        Text(value, color = color, fontSize = 10.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * accentColor alone sets the cursor, focused border and focused label, so one argument recolors
 * every focus cue.
 */
@Composable
private fun DsCompactField(
    value: String,
    onChange: (String) -> Unit,
    label: String,
    placeholder: String,
    isDark: Boolean,
    accentColor: Color = DS.blue600,
    modifier: Modifier = Modifier,
) {
    // One text color covers typed text whether focused or not, plus a 38% alpha version when
    // disabled, so the text doesn't change color on focus.
    val textCol = DS.textPrimary(isDark)
    // The field is controlled: it shows only the value passed in, so onChange must write each edit
    // back or typing has no visible effect.
    OutlinedTextField(
        value = value,
        onValueChange = onChange,
        modifier = modifier.defaultMinSize(minHeight = 58.dp),
        textStyle = MaterialTheme.typography.bodySmall.copy(
            color = textCol,
            fontSize = 12.sp
        ),
        label = {
            Text(
                label,
                color = DS.textMuted(isDark),
                fontSize = 10.sp
            )
        },
        placeholder = {
            Text(
                placeholder,
                color = DS.textMuted(isDark).copy(alpha = 0.45f),
                fontSize = 9.sp,
                lineHeight = 12.sp
            )
        },
        singleLine = true,
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = textCol,
            unfocusedTextColor = textCol,
            disabledTextColor = textCol.copy(alpha = 0.38f),
            focusedContainerColor = DS.surface(isDark),
            unfocusedContainerColor = DS.surface(isDark),
            cursorColor = accentColor,
            focusedBorderColor = accentColor,
            unfocusedBorderColor = DS.border(isDark),
            focusedLabelColor = accentColor,
            unfocusedLabelColor = DS.textMuted(isDark),
            focusedPlaceholderColor = DS.textMuted(isDark).copy(alpha = 0.45f),
            unfocusedPlaceholderColor = DS.textMuted(isDark).copy(alpha = 0.35f),
        ),
    )
}
