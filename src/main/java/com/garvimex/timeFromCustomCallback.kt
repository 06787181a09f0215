package com.garvimex

import androidx.compose.runtime.MutableState

/**
 * Binds timeFrom so callers get a plain (String) -> Unit handler.
 */
fun timeFromCustomCallback(timeFrom: MutableState<String>): (String) -> Unit =
    { value -> onTimeFromCustom(timeFrom, value) }
