/*
 * Provides a row-scoped composable lambda that renders the translated log export button label,
 * semibold, in medium label style.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.TrKey
import com.garvimex.t

public object LogExportDialogSlots {

  /**
   * Stored once in the object, so every use shares one lambda instance.
   */
  internal val logExportButtonText: @Composable RowScope.() -> Unit = {
      Text(text = t(TrKey.SETTINGS_LOG_EXPORT_BTN), fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium)
  }
}
