package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.device.Device
import com.garvimex.device.DeviceConfig
import com.garvimex.device.DeviceType
import com.garvimex.hid.DeviceManager

// Upper and lower threshold sections of the hazard card: a header with an on/off switch
// for each bound, followed by a row of its value fields.
@Composable
private fun ColumnScope.HazardCardContent(
    devType: DeviceType,
    isRht: Boolean,
    saveStatusState: MutableState<String?>,
    upperEnabledState: MutableState<Boolean>,
    upperMainTextState: MutableState<String>,
    upperRhTextState: MutableState<String>,
    tHiTextState: MutableState<String>,
    lowerEnabledState: MutableState<Boolean>,
    cfg: DeviceConfig?,
    manager: DeviceManager?,
    device: Device,
    modeEnabled: Boolean,
    lowerMainTextState: MutableState<String>,
    lowerRhTextState: MutableState<String>,
    tLoTextState: MutableState<String>,
    writingThresholdsMessage: String,
    sessionsClearedMessage: String,
    savedMessage: String,
    writeFailedMessage: String,
    isDark: Boolean,
) {
    // Each field edit below resets saveStatus to null, so a "saved" or "write failed" message
    // never stays on screen next to values that have changed since.
    var saveStatus by saveStatusState
    // Only read here. The header switch callbacks are handed the enabled states and change them
    // themselves.
    val upperEnabled by upperEnabledState
    var upperMainText by upperMainTextState
    var upperRhText by upperRhTextState
    var tHiText by tHiTextState
    val lowerEnabled by lowerEnabledState
    var lowerMainText by lowerMainTextState
    var lowerRhText by lowerRhTextState
    var tLoText by tLoTextState

    // === ВЕРХНЯЯ ГРАНИЦА === если включена, то данные редактируемые
    HazardBoundHeader(
        title = loc("Верхняя граница", "Upper limit"),
        sectionEnabled = upperEnabled,
        onSectionEnabledChange = upperSaveClick(
            devType, isRht, saveStatusState, upperEnabledState, upperMainTextState, upperRhTextState,
            tHiTextState, lowerEnabledState, cfg, writingThresholdsMessage, manager, device,
            sessionsClearedMessage, savedMessage, writeFailedMessage
        ),
        isDark = isDark,
        saveEnabled = modeEnabled || !upperEnabled,
    )

    // Every field takes weight 1f, so the columns share the row width equally: three columns when
    // humidity is shown, two otherwise.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Editable only while the mode is on and this bound is switched on. When the bound is off,
        // its values stay visible but locked.
        HazardDsField(
            label = hazardMainLabel(devType),
            value = upperMainText,
            onValueChange = {
                upperMainText = it
                saveStatus = null
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && upperEnabled,
        )
        // The humidity threshold exists only for RHT devices. Other types show just the main value
        // and the time.
        if (isRht) {
            HazardDsField(
                label = loc("Влажность, %", "Humidity, %"),
                value = upperRhText,
                onValueChange = {
                    upperRhText = it
                    saveStatus = null
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = modeEnabled && upperEnabled,
            )
        }
        HazardDsField(
            label = loc("Макс. допустимое время, с", "Max allowed time, s"),
            value = tHiText,
            onValueChange = {
                tHiText = it
                saveStatus = null
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && upperEnabled,
        )
    }

    // The lower section mirrors the upper one. Its switch callback gets the lower states as its
    // own and upperEnabledState as the other bound.
    Spacer(Modifier.height(12.dp))

    // === НИЖНЯЯ ГРАНИЦА === если включена, то данные редактируемые
    HazardBoundHeader(
        title = loc("Нижняя граница", "Lower limit"),
        sectionEnabled = lowerEnabled,
        onSectionEnabledChange = lowerSaveClick(
            devType, isRht, saveStatusState, lowerEnabledState, lowerMainTextState, lowerRhTextState,
            tLoTextState, upperEnabledState, cfg, writingThresholdsMessage, manager, device,
            sessionsClearedMessage, savedMessage, writeFailedMessage
        ),
        isDark = isDark,
        saveEnabled = modeEnabled || !lowerEnabled,
    )

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Same rule as the upper row: mode on and lower bound on.
        HazardDsField(
            label = hazardMainLabel(devType),
            value = lowerMainText,
            onValueChange = {
                lowerMainText = it
                saveStatus = null
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && lowerEnabled,
        )
        if (isRht) {
            HazardDsField(
                label = loc("Влажность, %", "Humidity, %"),
                value = lowerRhText,
                onValueChange = {
                    lowerRhText = it
                    saveStatus = null
                },
                isDark = isDark,
                modifier = Modifier.weight(1f),
                enabled = modeEnabled && lowerEnabled,
            )
        }
        // The time field is cleared of save status on each edit, like the other fields.
        HazardDsField(
            label = loc("Макс. допустимое время, с", "Max allowed time, s"),
            value = tLoText,
            onValueChange = {
                tLoText = it
                saveStatus = null
            },
            isDark = isDark,
            modifier = Modifier.weight(1f),
            enabled = modeEnabled && lowerEnabled,
        )
    }

}
