/*
 * Wraps a callback that stores each typed start-time string in timeFrom exactly as entered, with
 * no parsing or checking.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

fun timeFromCustomCallback(timeFrom: MutableState<String>): (String) -> Unit =
    { value -> onTimeFromCustom(timeFrom, value) }

/** Stores a typed start time. */
fun onTimeFromCustom(timeFrom: MutableState<String>, value: String) {
    timeFrom.value = value
}
