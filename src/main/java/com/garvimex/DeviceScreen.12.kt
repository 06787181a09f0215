package com.garvimex

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.device.localizedTitle
import com.garvimex.theme.DS

// This part of DeviceScreen.kt holds the period and record-type dropdown fields of the
// config card, their menus, and small helpers that read and write their expanded and
// value states.

/** Period field: read-only preset text, or editable text when a custom period is chosen. */
@Composable
private fun ExposedDropdownMenuBoxScope.periodField(
    periodValue: Int, appLang: AppLanguage, isDark: Boolean,
    periodCustom: MutableState<Boolean>, period: MutableState<String>,
    periodExpanded: MutableState<Boolean>, cfg: DeviceConfig,
    periodOptions: List<Int>
) {
    // Shows the formatted preset while no custom period is chosen. Only in custom mode is the
    // field editable, and it then shows the text held in period.
    OutlinedTextField(
        value = if (!isPeriodCustom(periodCustom)) periodStr(periodValue, appLang) else periodText(period),
        onValueChange = { input -> onPeriodInput(periodCustom, period, input) },
        readOnly = !isPeriodCustom(periodCustom),
        trailingIcon = { periodTrailingIcon(periodExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark)
    )
    // Dismissing only closes the menu and leaves the period value unchanged.
    ExposedDropdownMenu(expanded = isPeriodExpanded(periodExpanded), onDismissRequest = { setPeriodExpanded(periodExpanded, false) }) {
        periodMenu(periodCustom, period, cfg, periodOptions, isDark, periodExpanded, appLang, this)
    }
}

/** Read-only record-type field with a dropdown of all known record types. */
@Composable
private fun ExposedDropdownMenuBoxScope.recField(
    isDark: Boolean, recType: MutableState<DeviceConfig.RecordType>,
    recExpanded: MutableState<Boolean>
) {
    OutlinedTextField(
        value = localizedTitle(recTypeValue(recType)),
        onValueChange = { input -> onRecInputChanged(input) },
        readOnly = true,
        trailingIcon = { recTrailingIcon(recExpanded) },
        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, enabled = true),
        textStyle = MaterialTheme.typography.bodySmall,
        colors = dsFieldColors(isDark)
    )
    // Dismissing only closes the menu and leaves the chosen record type unchanged.
    ExposedDropdownMenu(expanded = isRecExpanded(recExpanded), onDismissRequest = { setRecExpanded(recExpanded, false) }) {
        recTypeMenu(recType, isDark, recExpanded)
    }
}

@Composable
private fun recTrailingIcon(recExpanded: MutableState<Boolean>) {
    ExposedDropdownMenuDefaults.TrailingIcon(expanded = isRecExpanded(recExpanded))
}

@Composable
private fun ColumnScope.recTypeItemLabel(rt: DeviceConfig.RecordType, isDark: Boolean) {
    Text(localizedTitle(rt), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun ColumnScope.recTypeMenu(
    recType: MutableState<DeviceConfig.RecordType>, isDark: Boolean,
    recExpanded: MutableState<Boolean>
) {
    // UNKNOWN is left out, so only real record types can be picked. A stored UNKNOWN can still be
    // shown in the field but can never be chosen from the menu.
    DeviceConfig.RecordType.entries.filter { it != DeviceConfig.RecordType.UNKNOWN }.forEach { rt ->
        DropdownMenuItem(
            text = { recTypeItemLabel(rt, isDark) },
            onClick = { selectRecType(rt, recType, recExpanded) }
        )
    }
}

/**
 * Picking an item stores the type and closes the menu in one step, so no extra dismiss is needed.
 */
private fun selectRecType(rt: DeviceConfig.RecordType, recType: MutableState<DeviceConfig.RecordType>, recExpanded: MutableState<Boolean>) {
    setRecType(recType, rt)
    setRecExpanded(recExpanded, false)
}

/**
 * Deliberately empty because the field is read-only. The record type changes only through a menu
 * item.
 */
private fun onRecInputChanged(it: String) {}

/**
 * Passes the box's requested expanded state straight through to the shared setter.
 */
private fun recExpandedChanged(recExpanded: MutableState<Boolean>, it: Boolean) {
    setRecExpanded(recExpanded, it)
}

private fun stExpandedChanged(stExpanded: MutableState<Boolean>, it: Boolean) {
    setStExpanded(stExpanded, it)
}

private fun isPeriodExpanded(periodExpanded: MutableState<Boolean>) = periodExpanded.value

private fun setPeriodExpanded(periodExpanded: MutableState<Boolean>, z: Boolean) {
    periodExpanded.value = z
}

private fun isRecExpanded(recExpanded: MutableState<Boolean>) = recExpanded.value

private fun setRecExpanded(recExpanded: MutableState<Boolean>, z: Boolean) {
    recExpanded.value = z
}
