/*
 * Returns true only when no device is connected but an offline device exists.
 */
package com.garvimex.hid

import com.garvimex.device.Device

internal fun isOfflineFromEclFile(connected: Device?, offline: Device?): Boolean {
    return connected == null && offline != null
}
