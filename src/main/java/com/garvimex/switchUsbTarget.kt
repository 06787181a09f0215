package com.garvimex

import com.garvimex.hid.DeviceManager

suspend fun switchUsbTarget(manager: DeviceManager, target: String) {
    // This makes the same call as switchUsbPath, passing target on unchanged.
    manager.switchActiveUsbDeviceSuspend(target)
}
