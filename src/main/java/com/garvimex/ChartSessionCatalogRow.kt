/*
 * One session entry in the chart's session catalog list.
 */
package com.garvimex

import com.garvimex.device.data.SessionInfo

internal data class ChartSessionCatalogRow(
    val catalogIndex: Int,
    val session: SessionInfo,
    val localIndex: Int,
    val hasMeasurements: Boolean,
)
