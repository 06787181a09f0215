package com.garvimex

import com.garvimex.common.DisplayUnitsPrefs

// Applies the current value precision to the Y axis of every independent split chart.
suspend fun chartAxisDecimals(chartRetained: ChartNavigationRetained) {
    val d = DisplayUnitsPrefs.valueDecimals()
    // With the synced wheel, independent split states keep their current precision.
    if (!chartRetained.splitSyncWheel) {
        chartRetained.independentSplitChartStates.forEach { (_, s) -> s.axisFractionDigits = d }
    }
}
