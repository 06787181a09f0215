package com.garvimex.common

/** Joins two bytes into a 16-bit value, [hi] in the upper byte: makeShort(0x12, 0x34) == 0x1234. */
fun makeShort(hi: Byte, lo: Byte): Short =
    (((hi.toInt() and 0xFF) shl 8) or (lo.toInt() and 0xFF)).toShort()
