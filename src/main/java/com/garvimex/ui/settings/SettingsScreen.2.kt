package com.garvimex.ui.settings

import androidx.compose.runtime.MutableState
import com.garvimex.common.PressureHpaDisplayUnit
import com.garvimex.common.PressureKgfDisplayUnit
import com.garvimex.common.TemperatureDisplayUnit

// Helpers that read and write the display-unit and decimal-count states.
private fun MutableState<TemperatureDisplayUnit>.getTempUnit(): TemperatureDisplayUnit = value
/**
 * Writing value on a Compose MutableState makes composables that read it recompose; the getters
 * register that read.
 */
private fun MutableState<TemperatureDisplayUnit>.setTempUnit(unit: TemperatureDisplayUnit) { value = unit }

private fun MutableState<PressureHpaDisplayUnit>.getHpaUnit(): PressureHpaDisplayUnit = value
private fun MutableState<PressureHpaDisplayUnit>.setHpaUnit(unit: PressureHpaDisplayUnit) { value = unit }

private fun MutableState<PressureKgfDisplayUnit>.getKgfUnit(): PressureKgfDisplayUnit = value
private fun MutableState<PressureKgfDisplayUnit>.setKgfUnit(unit: PressureKgfDisplayUnit) { value = unit }

private fun MutableState<Int>.getValueDecimals(): Int = value
/**
 * Any Int is stored as given, zero or negative included; nothing clamps it here.
 */
private fun MutableState<Int>.setValueDecimals(decimals: Int) { value = decimals }
