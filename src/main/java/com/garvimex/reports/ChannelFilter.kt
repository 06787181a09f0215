package com.garvimex.reports

/** Report bounds of one channel (list index = raw channel), in its base unit; null = unbounded. */
data class ChannelFilter(val min: Double? = null, val max: Double? = null)
