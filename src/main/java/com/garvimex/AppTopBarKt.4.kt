package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.device.data.LastMeasure
import com.garvimex.hid.OnlineMonitoringPhase

// Helpers that read and write the state values used by the top bar.
private fun State<LastMeasure>.getLiveLast(): LastMeasure = value
/**
 * Reading value during composition subscribes the caller, so a later change to this state
 * recomposes it.
 */
private fun State<Boolean>.getLiveBusy(): Boolean = value
private fun State<List<String>>.getUsbHidPathsState(): List<String> = value
private fun State<String>.getActiveUsbHidPathState(): String = value
private fun State<Boolean>.getOnlineMonitoringActive(): Boolean = value
private fun State<OnlineMonitoringPhase>.getOnlineMonitoringPhase(): OnlineMonitoringPhase = value
private fun MutableState<Boolean>.getUsbSwitcherExpanded(): Boolean = value
/**
 * Writing value notifies every composable that read this state, scheduling their recomposition.
 */
private fun MutableState<Boolean>.setUsbSwitcherExpanded(v: Boolean) { value = v }
private fun MutableState<String?>.getUsbSwitchPendingPath(): String? = value
private fun MutableState<String?>.setUsbSwitchPendingPath(v: String?) { value = v }
private fun MutableState<Boolean>.getUsbSwitchOnlineConfirmOpen(): Boolean = value
private fun MutableState<Boolean>.setUsbSwitchOnlineConfirmOpen(v: Boolean) { value = v }
