package com.garvimex.hid

import kotlinx.coroutines.delay

/**
 * Cancelling the caller during the delay skips the refresh entirely.
 */
internal suspend fun DeviceManager.legacyMainFormSaveMrYesDelayedFullInfo() {
    // Wait 500 ms, then refresh the full device info; any failure is ignored.
    delay(500)
    runCatching { getFullInfoSuspend() }
}
