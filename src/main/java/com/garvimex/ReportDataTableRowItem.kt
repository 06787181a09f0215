/*
 * Renders one report table row in a lazy list: row number, timestamp and one value cell per
 * channel. Any channel whose value violates its hazard threshold tints the whole row red and draws
 * its own cell bold red, while other rows alternate background by index. A divider follows each
 * row.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.DS

/**
 * Draws one table row. thresholds and rawChannelIndexes are matched to channels by position and
 * may be shorter than channels; values are read at the raw channel index.
 */
internal class ReportDataTableRowItem(
    private val items: List<ReportDataTableRow>,
    private val channels: List<DeviceChannel>,
    private val isDark: Boolean,
    private val thresholds: List<HazardThreshold?>,
    private val is2PT: Boolean,
    private val deviceType: DeviceType,
    private val rawChannelIndexes: List<Int>
) {

    /**
     * Called once per lazy list index; idx must be valid in items, or items[idx] throws.
     */
    @Composable
    fun invoke(itemScope: LazyItemScope, idx: Int) {
        val row = items[idx]
        // Striping follows the list index, not rowNo, so idx 0, 2 and 4 get the plain surface.
        val even = idx % 2 == 0
        // True if any displayed channel violates its threshold, with missing values turned into
        // NaN before the check. Example: with rawChannelIndexes [3], ci 0 reads vals[3] and ci 1
        // falls back to vals[1].
        val rowVio = channels.indices.any { ci ->
            val v = row.row.vals.getOrNull(rawChannelIndexes.getOrElse(ci) { ci }) ?: Double.NaN
            violatesHazard(
                thr = thresholds.getOrNull(ci),
                v = v
            )
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(
                    color = if (rowVio) {
                        // A violation takes precedence over striping, and the red tint is stronger
                        // in dark theme, 0.12 versus 0.06 alpha.
                        DS.red600.copy(alpha = if (isDark) 0.12f else 0.06f)
                    } else if (even) {
                        DS.surface(isDark)
                    } else {
                        DS.container(isDark).copy(alpha = 0.5f)
                    }
                )
                .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Fixed 48 dp column; the timestamp's weight of 1.6 against 1.0 per channel cell
            // splits the remaining width.
            Text(
                text = "${row.rowNo}",
                modifier = Modifier.width(48.dp),
                style = MaterialTheme.typography.bodySmall,
                color = DS.textMuted(isDark)
            )
            Text(
                text = dateTimeString(row.row.time),
                modifier = Modifier.weight(1.6f),
                style = MaterialTheme.typography.bodySmall,
                fontWeight = FontWeight.Medium,
                color = DS.textPrimary(isDark)
            )
            // One equally weighted cell per channel, in channels order, using the same lookup as
            // rowVio so the row tint and cell emphasis agree.
            channels.forEachIndexed { ci, ch ->
                val v = row.row.vals.getOrNull(rawChannelIndexes.getOrElse(ci) { ci }) ?: Double.NaN
                val thr = thresholds.getOrNull(ci)
                val vio = violatesHazard(
                    thr = thr,
                    v = v
                )
                // A NaN value, whether stored or coming from a missing index, shows a placeholder
                // instead of being formatted.
                val txt = if (v.isNaN()) {
                    if (is2PT) {
                        "n/a"
                    } else {
                        "—"
                    }
                } else {
                    // Formatting is keyed by the raw channel index, so it follows the device
                    // channel rather than the column position.
                    formatChannelValue(
                        v = v,
                        deviceType = deviceType,
                        channelIndex = rawChannelIndexes.getOrElse(ci) { ci }
                    )
                }
                Text(
                    text = txt,
                    modifier = Modifier.weight(1.0f),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = if (vio) FontWeight.Bold else FontWeight.Medium,
                    color = if (vio) {
                        DS.red600
                    } else {
                        DS.textPrimary(isDark)
                    }
                )
            }
        }
        // The divider is emitted after every row, the last one included.
        HorizontalDivider(
            color = DS.border(isDark).copy(alpha = 0.5f)
        )
    }
}
