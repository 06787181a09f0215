/*
 * Holds fixed composable lambdas for a device screen's template name field, template buttons and
 * date and time inputs. Each is a property of the object, built once, and every text passes loc a
 * Russian string first and an English string second.
 */
package com.garvimex

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.jetbrains.compose.resources.painterResource

import com.garvimex.theme.DS

import norvonix.common.generated.resources.Res
import norvonix.common.generated.resources.ic_calendar
import norvonix.common.generated.resources.ic_clock

internal object DeviceScreenSlots {
    val templateNameLabel: @Composable () -> Unit = {
        Text(loc("Имя шаблона", "Template name"))
    }
    val exampleLabel: @Composable () -> Unit = {
        Text(loc("Например: Холодильная камера", "Example: Cold storage room"))
    }
    /**
     * The RowScope receiver matches content slots typed RowScope.() -> Unit, as Material 3 buttons
     * declare them, and the label is drawn at 11 sp.
     */
    val saveTemplateButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = loc("Сохранить шаблон", "Save template"),
            fontSize = 11.sp,
        )
    }
    val templateMenuButtonText: @Composable RowScope.() -> Unit = {
        Text(
            text = loc("Шаблон ▾", "Template ▾"),
            fontSize = 11.sp,
        )
    }
    /**
     * Hint text for the day.month.year pattern; the Russian variant writes the same dd.MM.yyyy
     * layout with Russian letters.
     */
    val dateFormatHint: @Composable () -> Unit = {
        Text(loc("дд.ММ.гггг", "dd.MM.yyyy"))
    }
    /**
     * The calendar icon is 16 dp and tinted DS.blue600, and accessibility services read its
     * localized content description.
     */
    val selectDateIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_calendar),
            contentDescription = loc("Выбрать дату", "Select date"),
            modifier = Modifier.size(16.dp),
            tint = DS.blue600,
        )
    }
    val timeFormatHint: @Composable () -> Unit = {
        Text(loc("ЧЧ:мм:сс", "HH:mm:ss"))
    }
    /**
     * The clock icon uses the same size and tint as the calendar icon.
     */
    val selectTimeIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.ic_clock),
            contentDescription = loc("Выбрать время", "Select time"),
            modifier = Modifier.size(16.dp),
            tint = DS.blue600,
        )
    }
}
