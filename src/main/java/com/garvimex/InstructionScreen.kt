package com.garvimex

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garvimex.theme.AppCard
import com.garvimex.theme.DS
import com.garvimex.theme.LocalThemeIsDark
import com.garvimex.theme.SectionTitle

/** The user instructions: one card per part of the program, the whole page scrolls. */
@Composable
fun InstructionScreen() {
    val isDark = LocalThemeIsDark.current.value
    val sections = listOf(
        loc("Подключение регистратора", "Connecting a logger") to listOf(
            loc(
                "Подключите регистратор Eclerk-M кабелем USB: программа найдёт его сама и покажет в верхней панели.",
                "Connect the Eclerk-M logger by USB: the program finds it by itself and shows it in the top bar.",
            ),
            loc(
                "Если подключено несколько регистраторов, выберите нужный в меню USB верхней панели.",
                "With several loggers connected, pick one in the top bar's USB menu.",
            ),
        ),
        loc("Устройство", "Device") to listOf(
            loc(
                "Сведения о приборе: тип, имя, серийный номер, версия ПО и статус (выключен, включён, ожидание старта).",
                "Device info: type, name, serial number, firmware and status (off, on, waiting for start).",
            ),
            loc(
                "Время: часы прибора и компьютера, «Синхронизировать с ПК» ставит часы прибора по компьютеру.",
                "Time: the logger's and the computer's clocks; «Sync with PC» sets the logger's clock from the computer.",
            ),
            loc(
                "Конфигурация: имя, интервал записи, тип записи (циклическая или до заполнения), старт по времени или по кнопке. «Сохранить» записывает её в прибор.",
                "Configuration: name, recording interval, record type (cyclic or until full), start by time or by button. «Save» writes it to the logger.",
            ),
            loc(
                "Шаблоны хранят конфигурацию для повторного применения; «Сохранить в файл» сохраняет настройки и сессии прибора в файл .ecl.",
                "Templates keep a configuration to apply again; «Save to file» saves the logger's settings and sessions to an .ecl file.",
            ),
            loc(
                "Пороги нарушений: верхний и нижний пороги, которые прибор сам отмечает при записи; «Записать пороги» передаёт их в прибор (старые сессии на приборе при этом удаляются).",
                "Violation thresholds: the upper and lower limits the logger latches while recording; «Write thresholds» sends them to the logger (erasing its old sessions).",
            ),
        ),
        loc("Online", "Online") to listOf(
            loc(
                "«Старт» включает прибор и опрашивает его: текущие значения идут в график и таблицу.",
                "«Start» switches the logger on and polls it: the current readings go to the chart and the table.",
            ),
            loc(
                "«Стоп» либо приостанавливает опрос (прибор продолжает запись), либо завершает сессию и сохраняет её в памяти прибора.",
                "«Stop» either pauses polling (the logger keeps recording) or finishes the session and saves it in the logger's memory.",
            ),
            loc(
                "В панели «Фильтр и параметры» выбираются каналы и их пороги; «Экспорт отчёта…» сохраняет данные опроса в XLSX, HTML, CSV или PDF.",
                "The «Filter and parameters» panel picks channels and their limits; «Export report…» saves the polled data to XLSX, HTML, CSV or PDF.",
            ),
        ),
        loc("Данные", "Data") to listOf(
            loc(
                "«Загрузить все» или «Выбрать сессии» читают записанные сессии из прибора в таблицу.",
                "«Load all» or «Select sessions» read the recorded sessions from the logger into the table.",
            ),
            loc(
                "«Отображение в таблице» выбирает сессии в таблице, «Анализ сессий» показывает начало, конец, число измерений и интервал; для температуры и влажности можно добавить точку росы и абсолютную влажность.",
                "«Table display» picks the sessions in the table, «Session analysis» shows start, end, number of measurements and interval; for temperature and humidity dew point and absolute humidity can be added.",
            ),
        ),
        loc("График", "Chart") to listOf(
            loc(
                "Колёсико мыши масштабирует (Shift — только по X, Alt — только по Y), перетаскивание сдвигает, «Авто» возвращает весь график.",
                "The mouse wheel zooms (Shift: X only, Alt: Y only), dragging pans, «Auto» brings back the whole chart.",
            ),
            loc(
                "Каналы можно показать на общем графике или раздельно, сменить цвет, скрыть и задать пороги; «Сохранить PNG» сохраняет картинку.",
                "Channels can be shown on one chart or split, recoloured, hidden and given thresholds; «Save PNG» saves the picture.",
            ),
        ),
        loc("Отчёт", "Report") to listOf(
            loc(
                "Выберите сессии, период, каналы и разделы (сводка, график, таблица, нарушения), заполните документ, объект, организацию и исполнителя.",
                "Choose the sessions, period, channels and sections (summary, chart, table, violations), fill in document, object, organization and executor.",
            ),
            loc(
                "Отчёт сохраняется в PDF, CSV, XLSX или HTML и открывается после сохранения.",
                "The report is saved as PDF, CSV, XLSX or HTML and opened after saving.",
            ),
        ),
        loc("Журнал событий", "Event log") to listOf(
            loc(
                "Журнал записывает запись конфигурации, загрузку сессий, изменения настроек, сохранение и удаление шаблонов; «Очистить журнал» удаляет все записи.",
                "The log records configuration writes, session loads, settings changes, template saves and deletions; «Clear log» deletes every entry.",
            ),
        ),
        loc("Настройки", "Settings") to listOf(
            loc(
                "Тема, язык, формат даты и времени, единицы измерения и точность значений, время прибора, очистка памяти прибора, сброс ошибок и экспорт журналов для диагностики.",
                "Theme, language, date and time format, units and value precision, the logger's clock, erasing the logger's memory, resetting errors and exporting logs for diagnostics.",
            ),
        ),
        loc("Файл .ecl без регистратора", "An .ecl file without a logger") to listOf(
            loc(
                "Без подключённого регистратора нажмите «Загрузить параметры из файла .ecl»: настройки и сессии из файла открываются в разделах «Устройство», «Данные», «График» и «Отчёт». Online в этом режиме недоступен.",
                "Without a logger, press «Load parameters from .ecl file»: the file's settings and sessions open in Device, Data, Chart and Report. Online is not available in this mode.",
            ),
        ),
    )

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(
            t(TrKey.NAV_INSTRUCTION),
            color = DS.textPrimary(isDark),
            style = MaterialTheme.typography.headlineSmall,
        )
        sections.forEach { (title, lines) ->
            AppCard(isDark, Modifier.fillMaxWidth()) {
                SectionTitle(title, isDark)
                lines.forEach { line ->
                    Text(
                        "• $line",
                        Modifier.padding(vertical = 3.dp),
                        color = DS.textSub(isDark),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }
        }
    }
}
