package com.garvimex.hid

import kotlin.jvm.internal.Ref

/** Reports the value of [ok] to the optional callback. */
internal fun reportLegacyNormalizeDeviceLikeSaveOk(onFinished: ((Boolean) -> Unit)?, ok: Ref.BooleanRef) {
    onFinished?.invoke(ok.element)
}
