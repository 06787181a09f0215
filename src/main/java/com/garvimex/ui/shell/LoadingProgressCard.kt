/*
 * Shows one card with the current loading stage: a title from the progress message prefix, the raw
 * message beneath it, and a current/total count with a progress bar. Whether the percent, count
 * and determinate bar appear depends on the single `hasPercent` flag.
 */
package com.garvimex.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.garvimex.loc
import com.garvimex.hid.LoadingProgress
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS

@Composable
internal fun LoadingProgressCard(prog: LoadingProgress, isDark: Boolean) {
    // The fraction is scaled and truncated, not rounded: 0.456 gives 45.6, then 45, so the suffix
    // is " (45%)". Nothing is clamped here, so a value above 1 shows above 100%.
    val stageDetail = if (prog.hasPercent) " (${(prog.progress * 100).toInt()}%)" else ""

    // The stage title is derived from the prefix of the progress message (either language).
    val stageLabel = when {
        // Matching is exact and case-sensitive at the start of the message, so a leading space or
        // "step 1/3" falls through to the generic label.
        prog.message.startsWith("Шаг 1/3") || prog.message.startsWith("Step 1/3") -> loc("Подготовка", "Preparing")
        prog.message.startsWith("Шаг 2/3") || prog.message.startsWith("Step 2/3") -> loc("Чтение сессий", "Reading sessions")
        prog.message.startsWith("Шаг 3/3") || prog.message.startsWith("Step 3/3") -> loc("Обработка", "Processing")
        prog.message.startsWith("Очистка:") || prog.message.startsWith("Erase:") -> loc("Очистка прибора", "Erasing device")
        else -> loc("Загрузка", "Loading")
    }

    AppCard(isDark = isDark, modifier = Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(stageLabel + stageDetail, color = if (isDark) Color.White else DS.textPrimaryLight, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                    // An empty or whitespace-only message is replaced by the placeholder, so this
                    // line never renders blank.
                    Text(
                        prog.message.takeIf { it.isNotBlank() } ?: loc("Выполняется операция…", "Operation in progress…"),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
                // The count shows only when a percent is known, the same condition as the title
                // suffix and the determinate bar.
                if (prog.hasPercent) {
                    Text("${prog.current} / ${prog.total}", color = DS.textMuted(isDark), style = MaterialTheme.typography.labelSmall)
                }
            }

            if (prog.hasPercent) {
                // The bar is clamped to 0..1, so a progress of 1.2 fills it completely while the
                // title still reads 120%.
                LinearProgressIndicator(
                    progress = { prog.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.fillMaxWidth(),
                    color = DS.blue600
                )
            } else {
                // With no known percent, the bar runs as the indeterminate animation.
                LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = DS.blue600)
            }
        }
    }
}
