/*
 * Provides a row-scoped composable lambda that shows the translated erase confirmation button
 * label, semibold, in medium label style.
 */
package com.garvimex.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.garvimex.TrKey
import com.garvimex.t

public object SettingsScreenSlots {

  /**
   * The label is looked up through t each time the lambda composes, not when the lambda is
   * created.
   */
  internal val eraseConfirmButtonText: @Composable RowScope.() -> Unit = {
      Text(text = t(TrKey.SETTINGS_ERASE_CONFIRM), fontWeight = FontWeight.SemiBold,
          style = MaterialTheme.typography.labelMedium)
  }
}
