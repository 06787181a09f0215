/*
 * Defines connection lifecycle and request-report exchange for a device transport.
 */
package com.garvimex.hid

interface DeviceTransport {
    fun isConnected(): Boolean
    fun connect()
    fun disconnect()
    fun performReport(bytes: List<Byte>): ByteArray
}
