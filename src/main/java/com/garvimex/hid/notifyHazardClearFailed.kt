/*
 * Reports a failed hazard clear by passing false to the optional callback.
 */
package com.garvimex.hid

internal fun notifyHazardClearFailed(onDone: ((Boolean) -> Unit)?) {
    onDone?.invoke(false)
}
