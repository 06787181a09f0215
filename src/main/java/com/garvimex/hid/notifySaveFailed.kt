/*
 * Passes false and the message to the callback, if one is given.
 */
package com.garvimex.hid

internal fun notifySaveFailed(onFinished: ((Boolean, String?) -> Unit)?, msg: String) {
    onFinished?.invoke(false, msg)
}
