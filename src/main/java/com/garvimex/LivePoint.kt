package com.garvimex

/**
 * time is epoch milliseconds of the sample, as the poll recorded it. The generated equals compares
 * values by array reference.
 */
internal data class LivePoint(
    val index: Int,
    val values: DoubleArray,
    val time: Long
)
