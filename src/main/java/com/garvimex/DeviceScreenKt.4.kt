package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.garvimex.common.formatTimeHmsMaskInputOrCanonical
import com.garvimex.theme.DS

/**
 * The focused and unfocused containers share one surface colour, so only the border changes on
 * focus.
 */
@Composable
private fun dsFieldColors(isDark: Boolean): TextFieldColors =
    OutlinedTextFieldDefaults.colors(
        focusedBorderColor = DS.Blue600,
        unfocusedBorderColor = DS.border(isDark),
        focusedContainerColor = DS.surface(isDark),
        unfocusedContainerColor = DS.surface(isDark),
    )

@Composable
private fun DateTimeInputRow(
    label: String,
    dateValue: String,
    timeValue: String,
    onDateChange: (String) -> Unit,
    onTimeChange: (String) -> Unit,
    onOpenDatePicker: () -> Unit,
    onOpenTimePicker: () -> Unit,
    isDark: Boolean,
    modifier: Modifier = Modifier,
) {
    // The state is recreated whenever dateValue changes, with the caret at the end.
    val dateFieldState = remember(dateValue) {
        mutableStateOf(TextFieldValue(text = dateValue, selection = TextRange(dateValue.length)))
    }
    // The same mask used on edit is applied to the initial text, so an unmasked external value is
    // shown masked.
    val timeFieldState = remember(timeValue) {
        val initial = timeValue.formatTimeHmsMaskInputOrCanonical("")
        mutableStateOf(TextFieldValue(text = initial, selection = TextRange(initial.length)))
    }
    // Keep the editable fields in sync when the external values change
    LaunchedEffect(dateValue) {
        // The comparison skips the reset when the parent echoes back text this field already
        // holds, so the caret set by the edit handler is not moved.
        if (dateFieldState.value.text != dateValue) {
            dateFieldState.value = TextFieldValue(text = dateValue, selection = TextRange(dateValue.length))
        }
    }
    LaunchedEffect(timeValue) {
        // The field stores masked text, so it is compared against the masked form of timeValue,
        // not the raw value.
        val formatted = timeValue.formatTimeHmsMaskInputOrCanonical("")
        if (timeFieldState.value.text != formatted) {
            timeFieldState.value = TextFieldValue(text = formatted, selection = TextRange(formatted.length))
        }
    }
    Column(modifier = modifier) {
        Text(
            text = "$label (${loc("дд.ММ.гггг / ЧЧ:мм:сс", "dd.MM.yyyy / HH:mm:ss")})",
            style = MaterialTheme.typography.labelSmall,
            color = DS.textMuted(isDark),
            modifier = Modifier.padding(bottom = 4.dp),
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The lambda is keyed on the callback, so a new onDateChange is picked up without
            // rebuilding on every recomposition.
            val dateChange = remember(dateFieldState, onDateChange) {
                { incoming: TextFieldValue ->
                    val digits = incoming.text.filter { it.isDigit() }.take(8)
                    // Only digits are kept, at most 8, and dots are added after the 2nd and 4th
                    // digit. For example, "01022024" becomes "01.02.2024" and "0102" becomes
                    // "01.02.". Typed or pasted separators are dropped and rebuilt.
                    val formatted = buildString {
                        digits.forEachIndexed { index, c ->
                            append(c)
                            if (index == 1 || index == 3) append('.')
                        }
                    }
                    val caret = when {
                        digits.length <= 2 -> formatted.length
                        digits.length <= 4 -> (formatted.length + 1).coerceAtMost(formatted.length)
                        else -> formatted.length
                    }
                    // The masked text, which may be partial, is stored locally and passed up
                    // unchanged. onDateChange can therefore receive values like "01.".
                    dateFieldState.value = TextFieldValue(formatted, TextRange(caret))
                    onDateChange(formatted)
                }
            }
            OutlinedTextField(
                value = dateFieldState.value,
                onValueChange = dateChange,
                modifier = Modifier.weight(1f),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = { Text("дд.ММ.гггг", style = MaterialTheme.typography.bodySmall) },
                trailingIcon = {
                    IconButton(onClick = onOpenDatePicker) {
                        Icon(Icons.Filled.DateRange, contentDescription = loc("Календарь", "Calendar"))
                    }
                },
                colors = dsFieldColors(isDark),
            )
            // Input is capped at 6 digits before masking, so extra digits are ignored rather than
            // shifting earlier ones.
            val timeChange = remember(timeFieldState, onTimeChange) {
                { incoming: TextFieldValue ->
                    val digits = incoming.text.filter { it.isDigit() }.take(6)
                    val formatted = digits.formatTimeHmsMaskInputOrCanonical("")
                    val caret = formatted.length
                    timeFieldState.value = TextFieldValue(formatted, TextRange(caret))
                    onTimeChange(formatted)
                }
            }
            // When focus is lost, the current text is re-masked from its digits and reported
            // again, even if nothing was typed since the last change.
            val timeFocus = remember(timeFieldState, onTimeChange) {
                { focusState: FocusState ->
                    if (!focusState.isFocused) {
                        val digits = timeFieldState.value.text.filter { it.isDigit() }.take(6)
                        val formatted = digits.formatTimeHmsMaskInputOrCanonical("")
                        timeFieldState.value = TextFieldValue(formatted, TextRange(formatted.length))
                        onTimeChange(formatted)
                    }
                }
            }
            OutlinedTextField(
                value = timeFieldState.value,
                onValueChange = timeChange,
                modifier = Modifier
                    .widthIn(min = 112.dp, max = 148.dp)
                    .onFocusChanged(timeFocus),
                singleLine = true,
                textStyle = MaterialTheme.typography.bodySmall,
                placeholder = { Text("ЧЧ:мм:сс", style = MaterialTheme.typography.bodySmall) },
                trailingIcon = {
                    IconButton(onClick = onOpenTimePicker) {
                        Icon(Icons.Filled.AccessTime, contentDescription = loc("Время", "Time"))
                    }
                },
                colors = dsFieldColors(isDark),
            )
        }
    }
}
