package com.garvimex.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.garvimex.TrKey
import com.garvimex.t

/**
 * Composable lambda singletons for BugReportDialog.kt.
 */
public object BugReportDialogSlots {

  // Label of the export button: centered, at most two lines.
  internal val exportBugReportButtonText: @Composable RowScope.() -> Unit = {
      Text(text = t(TrKey.BUG_REPORT_EXPORT_BTN), style = MaterialTheme.typography.labelLarge.copy(fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
              lineHeight = 20.sp), textAlign = TextAlign.Center, maxLines = 2)
  }
}
