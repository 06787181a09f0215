package com.garvimex.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.TrKey
import com.garvimex.t
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_dark_mode
import norvonix.common.generated.resources.ic_light_mode
import org.jetbrains.compose.resources.painterResource

/**
 * Строка переключения светлой/тёмной темы: иконка, название текущей темы,
 * подсказка и тумблер.
 *
 * [isDark] задаёт цвета текста, а сам тумблер читает и меняет
 * состояние из [LocalThemeIsDark].
 */
@Composable
private fun ThemeSwitchRow(isDark: Boolean) {
    // Общее для приложения состояние темы из CompositionLocal.
    var isDarkMutable by LocalThemeIsDark.current

    // SpaceBetween keeps the icon and labels on the left and pins the switch to the right edge.
    Row(
        modifier = Modifier
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // В тёмной теме показывается иконка светлой и наоборот.
            val icon = if (isDarkMutable) Res.drawable.ic_light_mode else Res.drawable.ic_dark_mode
            // The icon is decorative: the label beside it already names the theme. The tint is
            // blue in dark mode and amber in light mode.
            Icon(
                painter = painterResource(icon),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (isDarkMutable) DS.blue400 else DS.amber500
            )
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The label follows the shared state, while its colour follows the isDark
                // argument. The two agree only when the caller passes the same state.
                Text(
                    text = if (isDarkMutable) t(TrKey.SETTINGS_THEME_DARK)
                           else t(TrKey.SETTINGS_THEME_LIGHT),
                    color = if (isDark) Color.White else DS.textPrimaryLight,
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodyMedium
                )
                Text(
                    text = t(TrKey.SETTINGS_THEME_HINT),
                    color = DS.textMuted(isDark),
                    style = MaterialTheme.typography.labelSmall
                )
            }
        }
        // Toggling writes straight into the shared LocalThemeIsDark state, so every reader of it
        // recomposes with the new theme. The isDark argument is supplied by the caller and is not
        // changed here.
        Switch(
            checked = isDarkMutable,
            onCheckedChange = { isDarkMutable = it },
            colors = SwitchDefaults.colors(
                checkedThumbColor = Color.White,
                checkedTrackColor = DS.blue600
            )
        )
    }
}
