package com.garvimex

/**
 * time is epoch milliseconds at creation. The generated equals compares values by array reference.
 */
private data class LivePoint(
    val index: Int,
    val values: DoubleArray,
    val time: Long = System.currentTimeMillis()
)
