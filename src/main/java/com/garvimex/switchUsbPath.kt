package com.garvimex

import com.garvimex.hid.DeviceManager

suspend fun switchUsbPath(manager: DeviceManager, path: String) {
            // The path goes unchanged to the manager's suspending switch, with no check here.
            manager.switchActiveUsbDeviceSuspend(path)
        }
