/*
 * Works like the start-time callback, but stores the typed end time in timeTo as entered.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

fun timeToCustomCallback(timeTo: MutableState<String>): (String) -> Unit =
    { value -> onTimeToCustom(timeTo, value) }

/** Stores a typed end time. */
fun onTimeToCustom(timeTo: MutableState<String>, value: String) {
    timeTo.value = value
}
