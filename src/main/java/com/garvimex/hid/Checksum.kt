package com.garvimex.hid

/** Checksums of the logger's tables. */
object Checksum {
    /**
     * Fletcher-16 of the first [length] bytes (unsigned): s1 = (s1 + b) mod 255,
     * s2 = (s2 + s1) mod 255; the result is (s2 shl 8) or s1. The MFT stores it at [254..255] and
     * the adjust payload at [N-2..N-1], low byte (s1) first.
     */
    fun fletcher16UsbLegacy(data: ByteArray, length: Int): Int {
        var s1 = 0
        var s2 = 0
        for (i in 0 until length) {
            s1 = (s1 + (data[i].toInt() and 0xFF)) % 255
            s2 = (s2 + s1) % 255
        }
        return (s2 shl 8) or s1
    }
}
