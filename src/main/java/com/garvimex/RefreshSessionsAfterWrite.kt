package com.garvimex

import com.garvimex.hid.DeviceManager

private suspend fun refreshSessionsAfterWrite(manager: DeviceManager) {
    // The result is discarded; only the call's effect on manager matters.
    manager.getSessions(true)
}
