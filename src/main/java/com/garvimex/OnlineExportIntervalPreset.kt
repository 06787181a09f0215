package com.garvimex

/**
 * Reordering these entries changes their ordinal values and the order of entries.
 */
private enum class OnlineExportIntervalPreset {
    WHOLE_BUFFER,
    LAST_1H,
    LAST_3H,
    LAST_6H,
    CUSTOM,
}
