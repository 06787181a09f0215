/*
 * Supplies the text slot for the stop-and-save button of a device status change confirmation
 * dialog, taking its label from t with a TrKey entry.
 */
package com.garvimex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

internal object DeviceStatusChangeConfirmDialogSlots {
    /**
     * The label is limited to one line and uses labelMedium with its weight set to Normal.
     */
    val stopAndSaveButtonText: @Composable RowScope.() -> Unit = {
        Text(
            t(TrKey.DEVICE_STATUS_CHANGE_STOP_AND_SAVE),
            maxLines = 1,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Normal,
        )
    }
}
