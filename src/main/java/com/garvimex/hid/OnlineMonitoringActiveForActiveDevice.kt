/*
 * True only if settings are on and a non-null monitoring id equals the active id.
 */
package com.garvimex.hid

fun onlineMonitoringActiveForActiveDevice(
    settingsOn: Boolean,
    monitoringDeviceId: String?,
    activeDeviceId: String?,
): Boolean =
    settingsOn && monitoringDeviceId != null && monitoringDeviceId == activeDeviceId
