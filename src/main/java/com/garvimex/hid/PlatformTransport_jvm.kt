/*
 * Builds the JVM transport by forwarding connect, disconnect and report calls to DeviceService;
 * isConnected always returns true.
 */
package com.garvimex.hid

fun defaultDeviceTransport(): DeviceTransport = object : DeviceTransport {
    override fun isConnected() = true
    override fun connect() = DeviceService.start()
    override fun disconnect() = DeviceService.stop()
    override fun performReport(bytes: List<Byte>): ByteArray = DeviceService.performReport(bytes)
}
