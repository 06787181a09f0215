package com.garvimex

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceConfig
import com.garvimex.theme.DS
import kotlin.experimental.and
import kotlinx.coroutines.launch

/**
 * This is the template button and its menu. Choosing an entry fills every form state passed in
 * here and patches the device config.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.TemplateMenu(
    templateExpanded: MutableState<Boolean>,
    savedTemplates: List<SavedTemplate>,
    isDark: Boolean,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<Int>,
    startType: MutableState<Int>,
    blinking: MutableState<Boolean>,
    tr: suspend (Cmd) -> Unit,
    periodOptions: List<Int>,
    saveStatus: MutableState<SaveStatus>
) {
    // The click does nothing itself, because the menuAnchor of the enclosing box toggles the menu.
    Button(
        onClick = {},
        shape = RoundedCornerShape(6.dp),
        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor         = DS.blue600,
            contentColor           = Color.White,
        ),
        modifier = Modifier.height(30.dp).menuAnchor(
            type    = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
            enabled = true,
        ),
    ) {
        Text(loc("Шаблон ▾", "Templates ▾"), fontWeight = FontWeight.Medium, fontSize = 12.sp)
    }
    ExposedDropdownMenu(
        expanded = templateExpanded.value,
        onDismissRequest = { templateExpanded.value = false },
        modifier = Modifier.widthIn(min = 280.dp, max = 360.dp),
    ) {
        TemplateDropdownItems(savedTemplates, isDark, templateExpanded, name, period, periodCustom, recType, startType, blinking, tr, periodOptions, saveStatus)
    }
}

/**
 * This holds the description field and the period field. The period field is also the anchor for
 * the preset menu.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ExposedDropdownMenuBoxScope.PeriodMenu(
    name: MutableState<String>,
    baseSelected: BaseFunc,
    isDark: Boolean,
    period: MutableState<String>,
    cfg: DeviceConfig,
    periodExpanded: MutableState<Boolean>,
    appLang: AppLanguage,
    periodCustom: MutableState<Boolean>,
    periodOptions: List<Int>
) {
    OutlinedTextField(
        value = name.value,
        onValueChange = { name.value = it },
        label = { Text(loc("Описание", "Description"), fontSize = 11.sp) },
        modifier = Modifier.height(64.dp).fillMaxWidth(),
        singleLine = true,
        shape = RoundedCornerShape(6.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = baseSelected.color),
    )

    // Outside custom mode the field shows the formatted cfg.period, not period.value. A preset
    // choice is therefore not reflected here until the config changes. Digits only and at most 6
    // of them, so the largest custom value is 999999.
    OutlinedTextField(
        value = if (periodCustom.value) period.value
        else periodStr(cfg.period, appLang),
        onValueChange = {
            // В режиме своего интервала — только цифры, не более 6
            if (periodCustom.value)
                period.value = it.filter { c -> c.isDigit() }.take(6)
        },
        readOnly = !periodCustom.value,
        label = {
            Text(
                if (periodCustom.value) loc("Период (сек)", "Period (sec)")
                else loc("Период обобщения", "Report period"),
                fontSize = 11.sp
            )
        },
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = periodExpanded.value) },
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp)
            .menuAnchor(
                type    = ExposedDropdownMenuAnchorType.PrimaryNotEditable,
                enabled = true,
            ),
        singleLine = true,
        shape = RoundedCornerShape(6.dp),
        colors = OutlinedTextFieldDefaults.colors(focusedBorderColor = baseSelected.color),
    )
    // Пресеты периода
    ExposedDropdownMenu(
        expanded = periodExpanded.value,
        onDismissRequest = { periodExpanded.value = false },
        modifier = Modifier.widthIn(min = 240.dp, max = 360.dp),
        shape = RoundedCornerShape(DS.R),
        containerColor = DS.card(isDark),
        shadowElevation = 2.dp,
        tonalElevation = 0.dp,
    ) {
        PeriodDropdownItems(periodCustom, period, cfg, periodOptions, isDark, periodExpanded, appLang)
    }
}

/**
 * The custom-interval entry comes first, followed by one entry per preset in periodOptions.
 */
@Composable
private fun ColumnScope.PeriodDropdownItems(
    periodCustom: MutableState<Boolean>,
    period: MutableState<String>,
    cfg: DeviceConfig,
    periodOptions: List<Int>,
    isDark: Boolean,
    periodExpanded: MutableState<Boolean>,
    appLang: AppLanguage
) {
    // Picking this keeps any numeric text already typed. For example, cfg.period 70000 would
    // become 4464 here, since 70000 and 0xFFFF = 4464.
    DropdownMenuItem(
        text = { Text(loc("Свой интервал (в секундах)", "Your interval (in seconds)"), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
        onClick = {
            periodCustom.value = true
            // Если введённое значение не число — берём младшие 16 бит периода из конфигурации
            if (period.value.toIntOrNull() == null)
                period.value = (cfg.period and 0xFFFF).toString()
            periodExpanded.value = false
        },
    )
    // A preset leaves custom mode and stores its seconds as plain digits in period.
    periodOptions.forEach { p ->
        DropdownMenuItem(
            text = { Text(periodStr(p, appLang), color = DS.textPrimary(isDark), style = MaterialTheme.typography.bodySmall) },
            onClick = {
                periodCustom.value = false
                period.value = p.toString()
                periodExpanded.value = false
            },
        )
    }
}

/**
 * These are the menu entries, one per saved template, or a single disabled entry when there are
 * none.
 */
@Composable
private fun ColumnScope.TemplateDropdownItems(
    savedTemplates: List<SavedTemplate>,
    isDark: Boolean,
    templateExpanded: MutableState<Boolean>,
    name: MutableState<String>,
    period: MutableState<String>,
    periodCustom: MutableState<Boolean>,
    recType: MutableState<Int>,
    startType: MutableState<Int>,
    blinking: MutableState<Boolean>,
    tr: suspend (Cmd) -> Unit,
    periodOptions: List<Int>,
    saveStatus: MutableState<SaveStatus>
) {
    val scope = rememberCoroutineScope()
    // A disabled placeholder keeps the menu from opening empty.
    if (savedTemplates.isEmpty()) {
        DropdownMenuItem(
            text = { Text(loc("Нет сохранённых шаблонов", "No saved templates"),
                fontSize = 12.sp, fontWeight = FontWeight.Bold,
                color = DS.textSecondary(isDark), modifier = Modifier.offset(y = 1.dp)) },
            onClick  = { },
            enabled  = false,
        )
    } else {
        savedTemplates.forEach { tpl ->
            key(tpl.name) {  // стабильные ключи
                // The patch is sent in a coroutine, while the form fields below are filled at
                // once. So the form shows the template before the device command has finished.
                // Blinking follows the CFG_DIAGNOST bit of the template byte, and the save status
                // goes back to Idle.
                DropdownMenuItem(
                    text = {
                        Column(modifier = Modifier.padding(vertical = 4.dp)) {
                            Text(
                                tpl.name,
                                fontSize   = 12.sp,
                                fontWeight = FontWeight.Bold,
                                color      = DS.textPrimary(isDark),
                            )
                            // The extension label is added only for a counter with a nonzero
                            // funcExt, as in "function/extension".
                            Text(
                                funcLabel(tpl.funcFun).let { fl ->
                                    if (tpl.funcFun == FUNC_COUNTER && tpl.funcExt != 0)
                                        "$fl/${funcExtLabel(tpl.funcExt.toByte())}"
                                    else fl
                                },
                                fontSize = 10.sp,
                                color    = DS.textSecondary(isDark),
                            )
                        }
                    },
                    onClick = {
                        val keepByte = (tpl.cfgByte and 0x0C.toByte()).toInt()
                        val keepExt  = (tpl.funcExt and 0xF8.toByte()).toInt()
                        scope.launch {
                            // Only bits 0x0C of the template's own config byte survive, and the
                            // function code is OR-ed into the rest. For example, cfgByte 0x2E with
                            // funcFun 0x01 gives 0x0C or 0x01 = 0x0D.
                            tr(Cmd.PatchConfig(
                                name = tpl.name, baseNum = tpl.baseNum,
                                label    = Labels.byKey(tpl.labelKey),
                                period   = tpl.period,
                                cfgByte  = (keepByte or tpl.funcFun.toInt()).toByte(),
                                baseInfo = tpl.baseInfo,
                                funcExt  = (keepExt or tpl.funcExt.toInt()).toByte(),
                                extData  = tpl.extData,
                            ))
                        }
                        name.value   = tpl.name
                        period.value = tpl.period.toString()
                        periodCustom.value = periodOptions.none { it == tpl.period }
                        recType.value = when (tpl.funcFun) {
                            // The start type is set as a side effect of choosing the record type.
                            // Dual gives 0 with import/export, counter gives 1 with import, and
                            // anything else gives 2 with no record.
                            FUNC_DUAL    -> { startType.value = 0; REC_IMP_EXP }
                            FUNC_COUNTER -> { startType.value = 1; REC_IMPORT }
                            else         -> { startType.value = 2; REC_NONE }
                        }
                        blinking.value = (tpl.cfgByte.toInt() and CFG_DIAGNOST != 0)
                        templateExpanded.value = false
                        // Сброс статуса сохранения
                        saveStatus.value = SaveStatus.Idle
                    },
                )
            }
        }
    }
}
