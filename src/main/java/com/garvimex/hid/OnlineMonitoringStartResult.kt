/*
 * Lists the three outcomes a start of online monitoring can report.
 */
package com.garvimex.hid

/** Outcome of [DeviceManager.startOnlineMonitoring]. */
enum class OnlineMonitoringStartResult {
    Success,
    CouldNotEnableOn,
    ConflictingOwner,
}
