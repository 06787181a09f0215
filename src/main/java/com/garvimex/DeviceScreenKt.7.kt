package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.util.UUID

/**
 * Card that saves the current form values as a template. The form fields are MutableState owned by
 * the caller, so they are read here at save time.
 */
@Composable
private fun ConfigCard(
    uiState: DeviceUiState,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<String>,
    startType: MutableState<String>,
    blinking: MutableState<Boolean>,
    isLoading: Boolean,
    onRead: () -> Unit,
    onWrite: () -> Unit,
    onApplyToAll: () -> Unit,
    tr: (String, String) -> String,
    isDark: Boolean = false,
) {
    // This is null until a config is present. The template fallbacks below cover that case: mode
    // becomes "BL" and hasLed becomes false.
    val cfg = uiState.currentConfig
    // Template save state
    var showSaveDialog by remember { mutableStateOf(false) }
    // Remembered across recompositions. Neither Save nor Cancel clears it, so the last typed name
    // stays in the field.
    var templateNameInput by remember { mutableStateOf("") }
    var saveStatus by remember { mutableStateOf("") }
    Column(
        modifier = Modifier
            .background(DS.surface(isDark), RoundedCornerShape(12.dp))
            .border(1.dp, DS.border(isDark), RoundedCornerShape(12.dp))
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(loc("Сохранить шаблон", "Save template"), style = MaterialTheme.typography.titleSmall,
            color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold)

        OutlinedTextField(
            value = templateNameInput, onValueChange = { templateNameInput = it },
            label = { Text(loc("Название шаблона", "Template name")) },
            placeholder = { Text(loc("Название", "Name")) },
            singleLine = true, modifier = Modifier.fillMaxWidth(),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = DS.blue600, unfocusedBorderColor = DS.border(isDark),
                focusedContainerColor = DS.surface(isDark),
                unfocusedContainerColor = DS.surface(isDark)
            )
        )

        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Cancel only resets showSaveDialog and stores nothing.
            SecondaryButton(text = loc("Отмена", "Cancel"), onClick = { showSaveDialog = false },
                modifier = Modifier.weight(1f), isDark = isDark)
            // Blank names are blocked by the enabled flag, so the trimmed name is never empty.
            // Interval falls back in order: typed period, then the current config's interval, then
            // 10. For example, "15" gives 15, "abc" with a config interval of 60 gives 60, and
            // "abc" with no config gives 10.
            PrimaryButton(
                text = loc("Сохранить", "Save"),
                onClick = {
                    val tpl = ConfigTemplate(
                        id = UUID.randomUUID().toString(),
                        name = templateNameInput.trim(),
                        note = "",
                        mode = cfg?.mode ?: "BL",
                        interval = period.value.toIntOrNull() ?: cfg?.interval ?: 10,
                        hasLed = cfg?.hasLed == true,
                        blinkingStatus = blinking.value,
                        shuntCount = 10,
                        recordType = recType.value,
                        startType = startType.value,
                        createdAt = java.time.Instant.now().toString(),
                    )
                    configTemplateStorage.upsert(tpl)
                    saveStatus = tr("Сохранено: ${tpl.name}", "Saved: ${tpl.name}")
                    showSaveDialog = false
                },
                modifier = Modifier.weight(1f),
                enabled = templateNameInput.isNotBlank(),
            )
        }
    }
}
