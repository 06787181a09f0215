/*
 * Passes the given flag to the callback; a null callback is skipped.
 */
package com.garvimex.hid

suspend fun notifyHazardConfigWrittenFlag(onFinished: ((Boolean) -> Unit)?, ok: Boolean) {
    onFinished?.invoke(ok)
}
