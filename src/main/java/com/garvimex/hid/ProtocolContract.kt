package com.garvimex.hid

/**
 * Checks on the replies of the logger's HID protocol.
 */
object ProtocolContract {
    /**
     * A reply carries the command byte at [0], or at [1] behind a zero report id, and at least a
     * count byte after it. Anything else throws, so the caller sends the request again.
     */
    fun requireReportHeader(reply: ByteArray, cmd: Byte) {
        val at = when {
            reply.isNotEmpty() && reply[0] == cmd -> 0
            reply.size > 1 && reply[0] == 0.toByte() && reply[1] == cmd -> 1
            else -> throw IllegalStateException("Bad reply header for ${UsbCommands.fromByte(cmd)}")
        }
        check(reply.size >= at + 2) { "Short reply for ${UsbCommands.fromByte(cmd)}: ${reply.size} bytes" }
    }
}
