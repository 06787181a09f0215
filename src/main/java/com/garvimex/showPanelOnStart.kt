/*
 * Sets the visibility flag to true, so Compose UI that reads it shows the panel.
 */
package com.garvimex

import androidx.compose.runtime.MutableState

suspend fun showPanelOnStart(panelVisible: MutableState<Boolean>) {
    panelVisible.value = true
}
