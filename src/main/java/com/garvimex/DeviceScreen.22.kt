package com.garvimex

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garvimex.common.canonicalizeTimeHmsInput
import com.garvimex.common.formatTimeHmsMaskInputOrCanonical

// Applies the date mask to new input and moves the cursor to the end.
private fun onDateFieldValueChange(
    onDateChange: (String) -> Unit,
    dateField: MutableState<TextFieldValue>,
    it: TextFieldValue,
) {
    val masked = formatDateMaskInput(it.text, dateField.value.text)
    // The cursor always jumps to the end, even when the edit was made mid-field.
    dateField.value = TextFieldValue(masked, TextRange(masked.length))
    // The field state is updated before the callback, so the callback always receives the masked
    // text, not the raw input.
    onDateChange(masked)
}

// When the time field loses focus and holds at least six digits, rewrites it in canonical form.
private fun onTimeFieldFocusChanged(
    onTimeChange: (String) -> Unit,
    timeField: MutableState<TextFieldValue>,
    focus: FocusState,
) {
    // Runs on every focus event; only losing focus can rewrite the text, so typing is never
    // reformatted mid-entry.
    if (!focus.isFocused) {
        // Fewer than six digits means hours, minutes and seconds are not all present, so partial
        // input is left as typed.
        if (timeField.value.text.filter { it.isDigit() }.length >= 6) {
            val canonical = canonicalizeTimeHmsInput(timeField.value.text)
            // Skipping an unchanged value means leaving an already canonical field fires no
            // onTimeChange.
            if (canonical != timeField.value.text) {
                timeField.value = TextFieldValue(canonical, TextRange(canonical.length))
                onTimeChange(canonical)
            }
        }
    }
}

// Applies the time mask (or canonical form) to new input and moves the cursor to the end.
private fun onTimeFieldValueChange(
    onTimeChange: (String) -> Unit,
    timeField: MutableState<TextFieldValue>,
    it: TextFieldValue,
) {
    val out = formatTimeHmsMaskInputOrCanonical(it.text, timeField.value.text)
    timeField.value = TextFieldValue(out, TextRange(out.length))
    onTimeChange(out)
}

@Composable
private fun DateTimeDatePickerButton(
    onOpenDatePicker: () -> Unit,
) {
    IconButton(
        onClick = onOpenDatePicker,
        modifier = Modifier.size(28.dp),
    ) {
        Icon(
            imageVector = Icons.Default.CalendarToday,
            contentDescription = "Календарь: позже",
            modifier = Modifier.size(18.dp),
        )
    }
}

@Composable
private fun HoverTooltipSurface(
    isDark: Boolean,
    tooltip: String,
) {
    val tipBg = if (isDark) androidx.compose.ui.graphics.Color(0xFF3F3F46) else androidx.compose.ui.graphics.Color(0xFF1F2937)
    // The foreground is the same in both themes; only the background changes with isDark.
    val tipFg = androidx.compose.ui.graphics.Color(0xFFF4F4F5)
    Surface(
        shape = RoundedCornerShape(8.dp),
        color = tipBg,
        tonalElevation = 0.dp,
        shadowElevation = 6.dp,
    ) {
        // The width cap makes long tooltips wrap instead of growing past 280dp.
        Text(
            tooltip,
            modifier = Modifier
                .padding(horizontal = 10.dp, vertical = 7.dp)
                .widthIn(max = 280.dp),
            color = tipFg,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun DateTimeTimePickerButton(
    onOpenTimePicker: () -> Unit,
) {
    IconButton(
        onClick = onOpenTimePicker,
        modifier = Modifier.size(28.dp),
    ) {
        Icon(
            imageVector = Icons.Default.AccessTime,
            contentDescription = "Часы: позже",
            modifier = Modifier.size(18.dp),
        )
    }
}
