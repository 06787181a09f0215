package com.garvimex.hid

/**
 * One online sample: running [index], decoded channel [values], the logger's measurement number
 * [lastNum] and the host [time] (epoch milliseconds) it was polled at.
 */
data class OnlineHistoryPoint(
    val index: Int,
    val values: DoubleArray,
    val lastNum: Long,
    val time: Long,
)
