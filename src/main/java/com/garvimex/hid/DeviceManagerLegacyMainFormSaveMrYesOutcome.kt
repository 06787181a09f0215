/*
 * Reports a save as successful only when no failure message was recorded.
 */
package com.garvimex.hid

import kotlin.jvm.internal.Ref

internal fun reportLegacyMainFormSaveOutcome(
    onFinished: ((Boolean, String?) -> Unit)?,
    failure: Ref.ObjectRef<String?>,
) {
    // A null message gives (true, null); a message such as "x" gives (false, "x").
    onFinished?.invoke(failure.element == null, failure.element)
}
