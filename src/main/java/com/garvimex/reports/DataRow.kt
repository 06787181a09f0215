package com.garvimex.reports

import java.time.Instant

/** One report row: the record time and its values indexed by raw channel. */
class DataRow(val time: Instant, val vals: DoubleArray)
