package com.garvimex.hid

/**
 * Progress of a running device operation. [current] of [total] steps give a percentage when
 * [total] is positive; otherwise only [message] is shown.
 */
data class LoadingProgress(
    val isLoading: Boolean = false,
    val message: String = "",
    val current: Int = 0,
    val total: Int = 0,
) {
    val hasPercent: Boolean
        get() = total > 0

    /** Share done, 0..1 when current ≤ total. */
    val progress: Float
        get() = if (total > 0) current.toFloat() / total else 0f
}
