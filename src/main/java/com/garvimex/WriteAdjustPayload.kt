package com.garvimex

import com.garvimex.hid.DeviceManager

/**
 * Returns whatever writeAdjust reports; callers decide what a false means.
 */
private suspend fun writeAdjustPayload(manager: DeviceManager, updatedPayload: ByteArray): Boolean =
    manager.writeAdjust(updatedPayload)
