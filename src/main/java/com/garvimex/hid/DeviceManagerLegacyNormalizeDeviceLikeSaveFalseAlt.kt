package com.garvimex.hid

/** Reports `false` to the optional callback. */
internal fun reportLegacyNormalizeDeviceLikeSaveFalseAlt(onFinished: ((Boolean) -> Unit)?) {
    onFinished?.invoke(false)
}
