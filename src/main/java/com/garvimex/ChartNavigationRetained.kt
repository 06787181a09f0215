package com.garvimex

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * What the chart screen keeps across visits, in Compose snapshot state: the chart state of the
 * loaded data, the mode, the session picker and, for split mode without a synced wheel, one
 * chart state per visible channel (keyed by its position in the channel list).
 */
@Stable
class ChartNavigationRetained {
    var chartState: ChartState? = null

    /** The data, derived-series flags and language [chartState] was built for. */
    var chartStateKey: List<Any?>? = null
    var splitMode by mutableStateOf(false)
    var splitSyncWheel by mutableStateOf(true)
    val independentSplitChartStates: MutableMap<Int, ChartState> = mutableStateMapOf()
    var showSessionPicker by mutableStateOf(false)
    val selectedSessionIndexesForLoad: SnapshotStateList<Int> = mutableStateListOf()
    var showAh by mutableStateOf(false)
    var showDew by mutableStateOf(false)
}
