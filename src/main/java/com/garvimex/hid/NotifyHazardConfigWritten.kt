/*
 * Reports the boolean ref's current value to the callback, if one is given.
 */
package com.garvimex.hid

import kotlin.jvm.internal.Ref

suspend fun notifyHazardConfigWritten(onFinished: ((Boolean) -> Unit)?, ok: Ref.BooleanRef) {
    onFinished?.invoke(ok.element)
}
