package com.garvimex.hid

/**
 * Receives the HID events of [DeviceService]: the active logger attached or gone, the list of open
 * paths changed, or another open path made active.
 */
interface DeviceServiceDelegate {
    fun didConnectDevice()
    fun didDisconnectDevice()
    fun activeHidSwitched()
    fun usbHidPathsChanged(paths: List<String>)

    /** True while the full-info read after a USB attach should wait (a legacy sequence runs). */
    fun shouldDeferGetFullInfoAfterUsbAttach(): Boolean
}
