package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.garvimex.device.isChannelNA
import com.garvimex.theme.DS
import com.garvimex.theme.DsCheckbox

import kotlin.collections.getOrNull

@Composable
private fun ChannelSettingsBlock(
    channelIdx: Int,
    settings: ChannelChartSettings,
    state: ChartState,
    isDark: Boolean,
    expanded: Boolean,
    onToggleExpanded: () -> Unit
) {
    // The interaction source is remembered so hover tracking survives recomposition.
    val headerInteraction = remember { MutableInteractionSource() }
    val headerHovered by headerInteraction.collectIsHoveredAsState()
    val neutralBtnBg = if (isDark) Color(0xFF52525B) else Color(0xFFF3F4F6)
    val neutralBtnHoverBg = if (isDark) Color(0xFF3F3F46) else Color(0xFFE5E7EB)
    Column(
        Modifier.fillMaxWidth()
            .background(DS.container(isDark), RoundedCornerShape(8.dp))
            .padding(0.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Clipping comes before background and clickable, so the hover fill and click indication
        // stay inside the rounded corners. hoverable feeds headerInteraction, which drives the
        // header colour read above.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(if (headerHovered) neutralBtnHoverBg else neutralBtnBg, RoundedCornerShape(8.dp))
                .hoverable(headerInteraction)
                .clickable(onClick = onToggleExpanded)
                .defaultMinSize(minHeight = 46.dp)
                .padding(horizontal = 10.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Tapping the swatch cycles to the next preset color
            Box(
                Modifier.size(14.dp).clip(CircleShape).background(settings.color)
                    .border(1.dp, Color(0x33000000), CircleShape)
                    .clickable { val idx = CHART_PRESET_COLORS.indexOf(settings.color); settings.color = CHART_PRESET_COLORS[(idx + 1) % CHART_PRESET_COLORS.size] }
            )
            val unitLabel = state.chartDisplayUnit(channelIdx, LocalAppLanguage.current)
            // The weight lets the name take only the space left after the swatch, switch and
            // chevron. Long names wrap to two lines and then ellipsize.
            Text(settings.plotChannelName + " (" + unitLabel + ")", Modifier.weight(1f),
                color = DS.textPrimary(isDark), fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
            Switch(settings.visible, { settings.visible = it }, Modifier.height(20.dp).widthIn(min = 34.dp), colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = DS.blue600, uncheckedThumbColor = DS.textMuted(isDark), uncheckedTrackColor = DS.border(isDark)))
            ExpandChevron(expanded, DS.textMuted(isDark), Modifier.size(16.dp))
        }
        // The body is composed only while expanded. Its values live in settings, so collapsing
        // loses nothing.
        if (expanded) {
            Column(
                Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
            Row(
                Modifier
                    .background(if (settings.thresholdsOn) DS.blue600.copy(alpha = 0.08f) else DS.surface(isDark), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                DsCheckbox(
                    settings.thresholdsOn,
                    { settings.thresholdsOn = it },
                    Modifier.size(18.dp),
                    isDark = isDark
                )
                Spacer(Modifier.width(6.dp))
                Text(
                    loc("Пороги нарушений", "Violation thresholds"),
                    color = if (settings.thresholdsOn) DS.blue600 else DS.textMuted(isDark),
                    fontWeight = if (settings.thresholdsOn) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Threshold fields and the Y-scale option appear only while thresholds are on. Their
            // text stays in settings when hidden.
            if (settings.thresholdsOn) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    DsCompactField(
                        settings.threshMinText,
                        { settings.threshMinText = it },
                        loc("нижний", "low"),
                        "—",
                        isDark,
                        DS.blue600,
                        Modifier.weight(1f)
                    )
                    DsCompactField(
                        settings.threshMaxText,
                        { settings.threshMaxText = it },
                        loc("верхний", "high"),
                        "—",
                        isDark,
                        modifier = Modifier.weight(1f)
                    )
                }
                Row(
                    Modifier.padding(start = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    DsCheckbox(
                        settings.thresholdsFitYScale,
                        { settings.thresholdsFitYScale = it },
                        Modifier.size(18.dp),
                        isDark = isDark
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        loc("Учитывать пороги в масштабе Y", "Include thresholds in Y scale"),
                        color = DS.textMuted(isDark),
                        style = MaterialTheme.typography.labelSmall
                    )
                }
            }
            // Min / avg / max over the currently visible range
            val vals = state.channels.getOrNull(channelIdx)
            // getOrNull means a channel index with no data series shows no stats instead of
            // throwing.
            if (vals != null && vals.isNotEmpty()) {
                val si = state.viewStartIdx()
                // viewEndIdx is treated as inclusive, so adding 1 gives an exclusive end, clamped
                // to the series length so the slice never runs past it. For example, a view end of
                // 99 on 80 values gives ei = 80.
                val ei = (state.viewEndIdx() + 1).coerceAtMost(vals.size)
                // An empty or inverted window draws no stats row at all.
                if (si < ei) {
                    val slice = vals.slice(si until ei)
                    val devType = state.data.deviceType
                    // NaN and infinite samples are dropped before min/max, so one bad sample
                    // cannot turn the stats into NaN or infinity.
                    val finite = slice.filter { it.isFinite() }
                    // If the window holds no finite value at all, min and max both display 0.0
                    // rather than being hidden.
                    val mn = finite.minOrNull() ?: 0.0
                    val mx = finite.maxOrNull() ?: 0.0
                    // The average also leaves out values that isChannelNA flags for this device
                    // type. Min and max above only drop non-finite values.
                    val validForAvg = finite.filter { !isChannelNA(it, devType) }
                    // "n/a" is shown when no value is left to average, which avoids averaging an
                    // empty list.
                    val avStr = if (validForAvg.isEmpty()) "n/a"
                        else state.formatChartChannelValue(channelIdx, validForAvg.average())
                    Row(
                        Modifier.fillMaxWidth()
                            .background(settings.color.copy(alpha = 0.08f), RoundedCornerShape(4.dp))
                            .padding(horizontal = 6.dp, vertical = 3.dp),
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        StatLabel(t(TrKey.COMMON_MIN), state.formatChartChannelValue(channelIdx, mn), settings.color)
                        StatLabel(t(TrKey.COMMON_AVG), avStr, settings.color)
                        StatLabel(t(TrKey.COMMON_MAX), state.formatChartChannelValue(channelIdx, mx), settings.color)
                    }
                }
            }
            }
        }
    }
}
