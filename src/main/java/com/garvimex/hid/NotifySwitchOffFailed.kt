/*
 * Reports failure with the message to the callback, skipping a null callback.
 */
package com.garvimex.hid

suspend fun notifySwitchOffFailed(onFinished: ((Boolean, String) -> Unit)?, msg: String) {
    onFinished?.invoke(false, msg)
}
