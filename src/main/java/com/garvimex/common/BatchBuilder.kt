package com.garvimex.common

import java.io.ByteArrayOutputStream

/**
 * Collects the bytes of one session from GET_DATA replies. A reply is `[cmd, 0, len, data…]`:
 * [2] = number of data bytes, data from [3].
 */
class BatchBuilder(private val total: Long) {
    private val bytes = ByteArrayOutputStream()

    /** Appends the data of [response] and returns how many bytes it carried. */
    fun parseBatch(response: ByteArray): Int {
        val len = ((response.getOrNull(2)?.toInt() ?: 0) and 0xFF).coerceAtMost(response.size - 3).coerceAtLeast(0)
        bytes.write(response, 3, len)
        return len
    }

    /** Hands the collected bytes, at most [total] of them, to [onBytes]. */
    fun build(onBytes: (ByteArray) -> Unit) {
        val all = bytes.toByteArray()
        onBytes(if (all.size > total) all.copyOf(total.toInt()) else all)
    }
}
