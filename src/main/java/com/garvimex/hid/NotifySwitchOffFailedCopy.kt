package com.garvimex.hid

/**
 * Always reports failure (false) with msg; a null callback skips notification.
 */
suspend fun notifySwitchOffFailedCopy(onFinished: ((Boolean, String) -> Unit)?, msg: String) {
    onFinished?.invoke(false, msg)
}
