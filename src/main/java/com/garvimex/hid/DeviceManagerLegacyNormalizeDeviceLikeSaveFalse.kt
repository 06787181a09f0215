package com.garvimex.hid

/** Reports `false` to the optional callback. */
internal fun reportLegacyNormalizeDeviceLikeSaveFalse(onFinished: ((Boolean) -> Unit)?) {
    onFinished?.invoke(false)
}
