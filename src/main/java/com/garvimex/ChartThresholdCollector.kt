/*
 * Flow collector that forwards each emitted list of hazard thresholds unchanged to the
 * DeviceManager's chart violation threshold setter.
 */
package com.garvimex

import com.garvimex.hid.DeviceManager
import com.garvimex.reports.HazardThreshold
import kotlinx.coroutines.flow.FlowCollector

class ChartThresholdCollector(private val manager: DeviceManager) : FlowCollector<List<HazardThreshold>> {
    override suspend fun emit(thr: List<HazardThreshold>) {
        manager.setChartViolationThresholds(thr)
    }
}
