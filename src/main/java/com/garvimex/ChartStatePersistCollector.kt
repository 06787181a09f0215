/*
 * Saves the held ChartState through ChartDisplayPrefs on every emission; the emitted list's
 * contents are ignored.
 */
package com.garvimex

import com.garvimex.common.ChartDisplayPrefs
import kotlinx.coroutines.flow.FlowCollector

class ChartStatePersistCollector(private val st: ChartState) : FlowCollector<List<Any?>> {
    override suspend fun emit(items: List<Any?>) {
        ChartDisplayPrefs.persist(st)
    }
}
