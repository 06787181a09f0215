/*
 * Keeps the data screen's state in Compose snapshot state, so reads recompose when it changes. It
 * holds a view model, dialog flags, session index selections, table sort and derived-series
 * toggles.
 */
package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

@Stable
class DataNavigationRetained {
    val viewModel = DataViewModel()
    var showSessionPicker by mutableStateOf(false)
    var showSessionAnalysis by mutableStateOf(false)
    /**
     * Two independent selections, one for the sessions to load and one for the sessions shown in
     * the table, both empty at start.
     */
    val selectedSessionIndexesForLoad: SnapshotStateList<Int> = mutableStateListOf<Int>()
    val selectedTableSessionIndexes: SnapshotStateList<Int> = mutableStateListOf<Int>()
    /**
     * Starts null, with no sort column set.
     */
    var tableSortState by mutableStateOf<DataTableSortState?>(null)
    /**
     * Derived dew point and absolute humidity series, both off at start.
     */
    var showDerivedDewPoint by mutableStateOf(false)
    var showDerivedAbsoluteHumidity by mutableStateOf(false)
    var showDataInfoSettings by mutableStateOf(false)
    var dataInfoSettingsMenuY by mutableIntStateOf(0)
}

/** Sort of the data table: [key] is the column ("no" or "time"), [ascending] the direction. */
data class DataTableSortState(val key: String, val ascending: Boolean)
