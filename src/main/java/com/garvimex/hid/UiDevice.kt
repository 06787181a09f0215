package com.garvimex.hid

import com.garvimex.device.Device

// Prefers the connected device and falls back to the offline one.
fun uiDevice(connectedDevice: Device?, offlineDevice: Device?): Device? =
    connectedDevice ?: offlineDevice
