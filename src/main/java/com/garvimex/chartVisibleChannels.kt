/*
 * Without wheel sync, removes split chart states whose key is not a visible channel; an empty list
 * removes all.
 */
package com.garvimex

suspend fun chartVisibleChannels(chartRetained: ChartNavigationRetained, visibleChannels: List<Int>) {
            if (!chartRetained.splitSyncWheel) {
                val keep = visibleChannels.toSet()
                chartRetained.independentSplitChartStates.keys.retainAll { it in keep }
            }
        }
