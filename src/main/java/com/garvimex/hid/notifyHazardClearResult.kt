/*
 * Passes the hazard clear outcome to the callback, and does nothing if it is null.
 */
package com.garvimex.hid

internal fun notifyHazardClearResult(onDone: ((Boolean) -> Unit)?, ok: Boolean) {
    onDone?.invoke(ok)
}
