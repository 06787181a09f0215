package com.garvimex.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RichTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.common.DisplayUnitsPrefs
import com.garvimex.common.MeasurementFileStreamingPrefs
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.RecorderPressureDisplayPrefs
import com.garvimex.common.TemperatureDisplayUnit
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.GarvimexColors
import com.garvimex.theme.SettingsToggleChip

/**
 * The opt-in covers TooltipBox, RichTooltip and the tooltip state and position helpers, which
 * Material3 marks as experimental.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    isDark: Boolean,
    onBack: () -> Unit,
) {
    // The padding comes after verticalScroll, so it sits inside the scrolled content and scrolls
    // away with it rather than staying fixed.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 16.dp),
    ) {


        Spacer(Modifier.height(22.dp))
        val density = LocalDensity.current
        var segmentWidth by remember { mutableStateOf(IntSize.Zero) }
        // The streaming flag and interval are read from prefs only on first composition; later
        // changes made elsewhere are not picked up while this screen stays composed.
        var streamSelected by remember { mutableStateOf(MeasurementFileStreamingPrefs.isEnabled()) }
        var streamIntervalSec by remember { mutableStateOf(MeasurementFileStreamingPrefs.readIntervalSec()) }

        Column(Modifier.fillMaxWidth()) {
            Spacer(Modifier.height(8.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        GarvimexColors.BorderSubtle.copy(alpha = 0.85f),
                        RoundedCornerShape(8.dp),
                    )
                    .padding(2.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Off comes first so it is drawn on the left; each pair maps the stored boolean to
                // its label.
                listOf(false to t(TrKey.SETTINGS_STREAM_OFF), true to t(TrKey.SETTINGS_STREAM_ON)).forEach { (enabled, label) ->
                    val selected = streamSelected == enabled
                    // Both segments have weight 1f, so they share the row width equally. The clip
                    // comes before background so the selected fill takes the rounded shape.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 38.dp)
                            .then(
                                if (selected) {
                                    // Only the selected segment reports its size, so segmentWidth
                                    // holds the last measured selected segment. It stays
                                    // IntSize.Zero until the first layout pass and is never reset.
                                    Modifier.onSizeChanged { segmentWidth = it }
                                } else {
                                    Modifier
                                },
                            )
                            .clip(RoundedCornerShape(8.dp))
                            .background(if (selected) GarvimexColors.StreamToggleSelected else Color.Transparent)
                            .then(
                                if (selected) {
                                    Modifier.border(1.dp, GarvimexColors.BorderSubtle.copy(alpha = 0.95f), RoundedCornerShape(8.dp))
                                } else {
                                    Modifier
                                },
                            )
                            .clickable {
                                // Unlike the units card, the streaming choice is saved at once on
                                // tap. There is no Apply step.
                                streamSelected = enabled
                                MeasurementFileStreamingPrefs.setEnabled(enabled)
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            text = label,
                            color = if (isDark) {
                                if (selected) GarvimexColors.TabContentWhite else DS.textPrimaryDark
                            } else {
                                if (selected) DS.textPrimaryLight else DS.textPrimaryLight.copy(alpha = 0.78f)
                            },
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Medium,
                            textAlign = TextAlign.Center,
                            maxLines = 1,
                        )
                    }
                }
            }

            // The connector and dropdown need a measured width. On the first frame after opening
            // with streaming on, both are skipped until onSizeChanged fires and triggers
            // recomposition.
            if (streamSelected && segmentWidth != IntSize.Zero) {
                Spacer(Modifier.height(2.dp))
                with(density) {
                    // The offset is measured from the left edge of this full-width box. For
                    // example, a 160 px segment at density 2 gives 80 dp, which puts the connector
                    // at 60 dp.
                    val connectorX = segmentWidth.width.toDp() * 0.75f
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Box(
                            modifier = Modifier
                                .offset(x = connectorX)
                                .width(1.dp)
                                .height(10.dp)
                                .background(GarvimexColors.BorderStrong),
                        )
                    }
                }
                Spacer(Modifier.height(2.dp))
                // The chosen interval is saved immediately, the same as the On/Off toggle.
                IntervalDropdown(
                    isDark = isDark,
                    selectedSec = streamIntervalSec,
                    onSelected = {
                        streamIntervalSec = it
                        MeasurementFileStreamingPrefs.setReadIntervalSec(it)
                    },
                )
            } else {
                // This replaces the connector and dropdown block, so the gap to the next card
                // stays consistent when streaming is off.
                Spacer(Modifier.height(8.dp))
            }
        }
        Spacer(Modifier.height(20.dp))

        // The string is resolved here in the screen's composition and captured by the tooltip
        // lambda.
        val infoText = t(TrKey.SETTINGS_INFO)
        SettingsCard(
            isDark = isDark,
            title = t(TrKey.SETTINGS_INFO_TITLE),
            titleEndDecoration = {
                TooltipBox(
                    positionProvider = TooltipDefaults.rememberRichTooltipPositionProvider(),
                    tooltip = {
                        RichTooltip(
                            text = { Text(text = infoText) },
                        )
                    },
                    state = rememberTooltipState(),
                ) {
                    // With a null contentDescription, accessibility services do not announce the
                    // icon; the card title carries the meaning.
                    Icon(
                        Icons.Filled.Info,
                        contentDescription = null,
                        tint = if (isDark) DS.textSecondaryDark else DS.textSecondaryLight,
                        modifier = Modifier.size(18.dp),
                    )
                }
            },
        ) {
            // The flag is seeded once from prefs. Each chip tap updates the local state and writes
            // the pref in the same click.
            val psi50Growth = remember { mutableStateOf(RecorderPressureDisplayPrefs.isPsi50GrowthEnabled()) }
            Text(
                t(TrKey.SETTINGS_RECORDER_PSI_GROWTH),
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Text(
                text = t(TrKey.SETTINGS_RECORDER_PSI_GROWTH_DESC),
                color = if (isDark) DS.textSecondaryDark else DS.textSecondaryLight,
                style = MaterialTheme.typography.bodySmall,
            )
            Spacer(Modifier.height(8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Off and On read the same state with opposite conditions, so exactly one chip is
                // selected at any time.
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_RECORDER_PSI_GROWTH_OFF),
                    selected = !psi50Growth.value,
                    onClick = {
                        psi50Growth.value = false
                        RecorderPressureDisplayPrefs.setPsi50GrowthEnabled(false)
                    },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_RECORDER_PSI_GROWTH_ON),
                    selected = psi50Growth.value,
                    onClick = {
                        psi50Growth.value = true
                        RecorderPressureDisplayPrefs.setPsi50GrowthEnabled(true)
                    },
                    isDark = isDark,
                )
            }
        }

        Spacer(Modifier.height(20.dp))

        // Units standards (start closed)
        SettingsCard(
            isDark = isDark,
            title = t(TrKey.SETTINGS_UNITS_TITLE),
            initiallyExpanded = false,
        ) {
            // These four are drafts seeded from prefs. The chips below change only these values,
            // and nothing is saved until Apply is pressed.
            var tempUnit by remember { mutableStateOf(DisplayUnitsPrefs.temperatureUnit()) }
            var hpaUnit by remember { mutableStateOf(DisplayUnitsPrefs.pressureHpaUnit()) }
            var kgfUnit by remember { mutableStateOf(DisplayUnitsPrefs.pressureKgfUnit()) }
            var valueDecimals by remember { mutableStateOf(DisplayUnitsPrefs.valueDecimals()) }

            // Each horizontally scrolling row keeps its own remembered scroll state, so its offset
            // survives recomposition.
            val hpaScroll = rememberScrollState()
            val kgfScroll = rememberScrollState()

            Text(
                t(TrKey.SETTINGS_UNITS_TEMP),
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_TEMP_C),
                    selected = tempUnit == TemperatureDisplayUnit.CELSIUS,
                    onClick = { tempUnit = TemperatureDisplayUnit.CELSIUS },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_TEMP_F),
                    selected = tempUnit == TemperatureDisplayUnit.FAHRENHEIT,
                    onClick = { tempUnit = TemperatureDisplayUnit.FAHRENHEIT },
                    isDark = isDark,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                t(TrKey.SETTINGS_UNITS_PRESS_HPA),
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            // Horizontal scroll lets the chips stay on one line when they are wider than the card
            // instead of wrapping or clipping.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(hpaScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_HPA),
                    selected = hpaUnit == PressureHpaDisplayUnit.HPA,
                    onClick = { hpaUnit = PressureHpaDisplayUnit.HPA },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_KPA),
                    selected = hpaUnit == PressureHpaDisplayUnit.KPA,
                    onClick = { hpaUnit = PressureHpaDisplayUnit.KPA },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_HPA_MMHG),
                    selected = hpaUnit == PressureHpaDisplayUnit.MMHG,
                    onClick = { hpaUnit = PressureHpaDisplayUnit.MMHG },
                    isDark = isDark,
                )
            }

            Spacer(Modifier.height(12.dp))
            Text(
                t(TrKey.SETTINGS_UNITS_PRESS_KGF),
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            // This row has four chips, so it is the most likely one to need scrolling on narrow
            // screens.
            Row(
                modifier = Modifier.fillMaxWidth().horizontalScroll(kgfScroll),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_NATIVE),
                    selected = kgfUnit == PressureKgfDisplayUnit.KGF_PER_CM2,
                    onClick = { kgfUnit = PressureKgfDisplayUnit.KGF_PER_CM2 },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_MPA),
                    selected = kgfUnit == PressureKgfDisplayUnit.MPA,
                    onClick = { kgfUnit = PressureKgfDisplayUnit.MPA },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_BAR),
                    selected = kgfUnit == PressureKgfDisplayUnit.BAR,
                    onClick = { kgfUnit = PressureKgfDisplayUnit.BAR },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_PRESS_KGF_PSI),
                    selected = kgfUnit == PressureKgfDisplayUnit.PSI,
                    onClick = { kgfUnit = PressureKgfDisplayUnit.PSI },
                    isDark = isDark,
                )
            }

            Spacer(Modifier.height(14.dp))
            Text(
                t(TrKey.SETTINGS_UNITS_VALUE_PRECISION),
                color = if (isDark) Color.White else DS.textPrimaryLight,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(6.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Only 1 and 2 are offered. If the stored value is anything else, neither chip
                // shows as selected until the user picks one.
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_DECIMAL_1),
                    selected = valueDecimals == 1,
                    onClick = { valueDecimals = 1 },
                    isDark = isDark,
                )
                SettingsToggleChip(
                    text = t(TrKey.SETTINGS_UNITS_DECIMAL_2),
                    selected = valueDecimals == 2,
                    onClick = { valueDecimals = 2 },
                    isDark = isDark,
                )
            }

            Spacer(Modifier.height(14.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Persists the selected units; the choices above only change local state.
                PrimaryButton(
                    t(TrKey.SETTINGS_UNITS_APPLY),
                    onClick = {
                        DisplayUnitsPrefs.setTemperatureUnit(tempUnit)
                        DisplayUnitsPrefs.setPressureHpaUnit(hpaUnit)
                        DisplayUnitsPrefs.setPressureKgfUnit(kgfUnit)
                        DisplayUnitsPrefs.setValueDecimals(valueDecimals)
                    },
                )
            }
        }
    }
}
