/*
 * Draws one row of the exceeded-values list as a time column followed by one column per channel in
 * chs. For each channel, idxMap turns its list position into the index used for row.vals and
 * formatChannelValue, while hazThr is read by list position. Values that violatesHazard flags are
 * shown red and semibold, and missing values show "n/a". Rows get alternating backgrounds, and a
 * divider follows each row except the last, as counted by violations.
 */
package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.common.dateTimeString
import com.garvimex.device.DeviceChannel
import com.garvimex.device.data.DeviceData
import com.garvimex.device.formatChannelValue
import com.garvimex.reports.DataRow
import com.garvimex.reports.HazardThreshold
import com.garvimex.reports.violatesHazard
import com.garvimex.theme.DS

/**
 * Одна строка в списке строк с превышением
 */
class ViolationRowItem(
    private val items: List<DataRow>,
    private val isDark: Boolean,
    private val violations: List<Any>,
    private val chs: List<DeviceChannel>,
    private val idxMap: List<Int>,
    private val hazThr: List<HazardThreshold?>,
    private val data: DeviceData
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, rowIdx: Int) {
        val row = items[rowIdx]
        // Even rows stay transparent and odd rows get a 40% container tint, so rows 0, 2 and 4 are
        // clear while 1 and 3 are shaded.
        val bg  = if (rowIdx % 2 == 0) Color.Transparent else DS.container(isDark).copy(alpha = 0.4f)
        // The time column has weight 2 and each channel has weight 1, so with 4 channels the time
        // takes 2/6 of the width.
        Row(
            modifier              = Modifier
                .fillMaxWidth()
                .background(bg, RoundedCornerShape(4.dp))
                .padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top
        ) {
            // Колонка времени
            Text(
                text       = dateTimeString(row.time),
                modifier   = Modifier.weight(2f),
                color      = if (isDark) Color.White else DS.textPrimaryLight,
                style      = MaterialTheme.typography.bodySmall)

            // Колонки каналов
            chs.forEachIndexed { li, _ ->
                val gi     = idxMap[li]
                // A vals list shorter than gi gives NaN instead of throwing, and the cell then
                // shows "n/a".
                val v      = row.vals.getOrElse(gi) { Double.NaN }
                // The threshold is looked up by li, not gi, and a missing entry passes null to
                // violatesHazard.
                val thr    = hazThr.getOrNull(li)
                val isVio  = violatesHazard(thr, v)
                // Formatting uses gi, the index into the device's full channel set, together with
                // the device type.
                val txt = if (v.isNaN()) "n/a" else formatChannelValue(v, data.deviceType, gi)
                Text(
                    text          = txt,
                    modifier      = Modifier.weight(1f),
                    color         = when {
                        // The violation colour takes priority over the theme colour.
                        isVio -> DS.red600
                        isDark -> Color.White
                        else -> DS.textPrimaryLight
                    },
                    fontWeight    = if (isVio) FontWeight.SemiBold else FontWeight.Normal,
                    style         = MaterialTheme.typography.bodySmall)
            }
        }

        // Разделитель между строками
        if (rowIdx < violations.size - 1) {
            // For 3 violations, rows 0 and 1 get a divider and row 2 does not.
            HorizontalDivider(color = DS.border(isDark).copy(alpha = 0.4f))
        }
    }
}
