/*
 * Without wheel sync, copies the given state's split display settings onto every independent split
 * chart state.
 */
package com.garvimex

suspend fun chartSplitSettings(chartRetained: ChartNavigationRetained, st: ChartState) {
            if (!chartRetained.splitSyncWheel) {
                chartRetained.independentSplitChartStates.forEach { (_, other) ->
                    other.copySplitDisplaySettingsFrom(st)
                }
            }
        }
