/*
 * Hands the refs' current success flag and message to the callback, if present.
 */
package com.garvimex.hid

import kotlin.jvm.internal.Ref

suspend fun notifySwitchOffResult(
    onFinished: ((Boolean, String) -> Unit)?,
    ok: Ref.BooleanRef,
    failureMessage: Ref.ObjectRef<String>,
) {
    onFinished?.invoke(ok.element, failureMessage.element)
}
