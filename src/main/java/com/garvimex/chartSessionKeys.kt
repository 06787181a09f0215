/*
 * When split charts are not wheel-synced, replaces each independent split chart's selected session
 * indexes with the given list; otherwise does nothing.
 */
package com.garvimex

        suspend fun chartSessionKeys(chartRetained: ChartNavigationRetained, selectedSessionsKey: List<Int>) {
            if (!chartRetained.splitSyncWheel) {
                chartRetained.independentSplitChartStates.forEach { (_, st) ->
                    st.selectedSessionIndexes.clear()
                    st.selectedSessionIndexes.addAll(selectedSessionsKey)
                }
            }
        }
