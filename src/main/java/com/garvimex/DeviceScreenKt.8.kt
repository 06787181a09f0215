package com.garvimex

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.garvimex.device.DeviceConfig
import com.garvimex.hid.DeviceManager
import com.garvimex.theme.DS
import com.garvimex.theme.PrimaryButton
import com.garvimex.theme.SecondaryButton
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Clock-skew prompt shown before saving: keep the recorder clock as is or sync it with the PC.
@Composable
internal fun ConfigCard(
    tr: (String, String) -> String,
    cfg: DeviceConfig,
    manager: DeviceManager,
    darkTheme: Boolean,
    skewSec: Long,
    showClockSkewDialog: MutableState<Boolean>,
    recType: MutableState<Int>,
    scheduled: MutableState<Boolean>,
    startType: MutableState<Int>,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    hasStartDelay: Boolean,
    startDelayMin: MutableState<String>,
    period: MutableState<String>,
    blinking: MutableState<Boolean>,
    periodCustom: MutableState<String>,
    isSavingConfig: MutableState<Boolean>,
    saveStatus: MutableState<String?>,
    saveScope: CoroutineScope,
    showIntervalChangeConfirm: MutableState<Boolean>,
    deviceTime: State<String?>,
    periodOptions: List<String>
) {
                Column(
                    modifier = Modifier
                        .background(DS.surface(darkTheme), RoundedCornerShape(12.dp))
                        .border(1.dp, DS.border(darkTheme), RoundedCornerShape(12.dp))
                        .padding(20.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                                Text(
                                    text = loc("Время регистратора и ПК", "Recorder vs PC clock"),
                                    color = DS.textPrimary(darkTheme),
                                    fontWeight = FontWeight.SemiBold,
                                    style = MaterialTheme.typography.titleSmall
                                )
                                // skewSec is shown as given by the caller, rounded to whole
                                // seconds and marked approximate. The text notes that the "start
                                // not in the past" check uses the recorder clock, which is why the
                                // skew matters before saving.
                                Text(
                                    text = loc(
                                        "Время на регистраторе заметно отличается от времени этого компьютера (≈ $skewSec с). Проверка «старт не в прошлом» выполняется по часам регистратора. Синхронизировать прибор с ПК или сохранить конфигурацию без смены времени на приборе?",
                                        "The recorder clock differs from this computer by about $skewSec s. The \"start not in the past\" check uses the recorder. Sync the recorder with the PC, or save the configuration without changing the device clock?"
                                    ),
                                    color = DS.textSub(darkTheme),
                                    style = MaterialTheme.typography.bodySmall
                                )
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                                ) {
                                    SecondaryButton(
                                        loc(
                                            "Оставить как есть",
                                            "Leave as is"
                                        ),
                                        {
                                            // The dialog is closed first, then the save runs with
                                            // skipClockAdjust = true to record that the user chose
                                            // to keep the recorder clock unchanged.
                                            showClockSkewDialog.value = false
                                            // This passes the same state holders the caller owns,
                                            // so proceedWithSave updates isSavingConfig,
                                            // saveStatus and the confirm flags in place.
                                            proceedWithSave(
                                                cfg = cfg,
                                                startType = startType,
                                                manager = manager,
                                                tr = tr,
                                                hasStartDelay = hasStartDelay,
                                                name = name,
                                                alarmDate = alarmDate,
                                                alarmTime = alarmTime,
                                                stopDate = stopDate,
                                                stopTime = stopTime,
                                                startDelayMin = startDelayMin,
                                                isSavingConfig = isSavingConfig,
                                                saveStatus = saveStatus,
                                                period = period,
                                                showIntervalChangeConfirm = showIntervalChangeConfirm,
                                                recType = recType,
                                                blinking = blinking,
                                                scheduled = scheduled,
                                                periodCustom = periodCustom,
                                                deviceTime = deviceTime,
                                                showClockSkewDialog = showClockSkewDialog,
                                                periodMinutes = periodOptions,
                                                skipClockAdjust = true,
                                            )
                                        },
                                        darkTheme,
                                        modifier = Modifier.weight(1f)
                                    )
                                    // The dialog is hidden before the coroutine starts, so it does
                                    // not stay open while the sync runs in saveScope. This branch
                                    // only sends the time and does not call proceedWithSave.
                                    PrimaryButton(
                                        text = loc(
                                            "Синхронизировать с ПК",
                                            "Sync with PC"
                                        ),
                                        onClick = {
                                    showClockSkewDialog.value = false
                                    saveScope.launch {
                                        // Take the current PC time, encode it as BCD and send it to the device
                                        try {
                                            // One Calendar snapshot feeds every field, so all
                                            // seven values come from the same instant. Reading the
                                            // clock separately per field could straddle a second
                                            // or minute boundary.
                                            val cal = Calendar.getInstance()
                                            // Only the last two digits of the year are sent; 2025
                                            // becomes 25.
                                            val yearBCD = toBCDByte((cal.get(Calendar.YEAR) % 100).toLong())
                                            // Calendar.MONTH is zero-based (January = 0), so 1 is
                                            // added to get 1–12.
                                            val monthBCD = toBCDByte((cal.get(Calendar.MONTH) + 1).toLong())
                                            val dateBCD = toBCDByte(cal.get(Calendar.DAY_OF_MONTH).toLong())
                                            val dayOfWeek = cal.get(Calendar.DAY_OF_WEEK)
                                            // Calendar numbers Sunday as 1 through Saturday as 7.
                                            // This remaps to Monday = 1 through Sunday = 7.
                                            val dowRaw = (if (dayOfWeek == Calendar.SUNDAY) 7 else dayOfWeek - 1).toLong()
                                            val dowBCD = toBCDByte(dowRaw)
                                            // HOUR_OF_DAY is the 24-hour value (0–23). The 12-hour
                                            // HOUR field would lose AM/PM.
                                            val hoursBCD = toBCDByte(cal.get(Calendar.HOUR_OF_DAY).toLong())
                                            val minutesBCD = toBCDByte(cal.get(Calendar.MINUTE).toLong())
                                            val secondsBCD = toBCDByte(cal.get(Calendar.SECOND).toLong())

                                            // Field order is year, month, date, weekday, hours,
                                            // minutes, seconds. Reordering changes the frame sent
                                            // after CMD_SYNC_TIME. For example, Sunday 2025-03-09
                                            // 14:05:07 encodes as BCD 25 03 09 07 14 05 07.
                                            val timeHex = yearBCD + monthBCD + dateBCD + dowBCD + hoursBCD + minutesBCD + secondsBCD
                                            // Any exception here skips the success status and
                                            // lands in the catch below, which reports the failure
                                            // instead.
                                            manager.sendChunked(CMD_SYNC_TIME + timeHex, "Synced time from PC")

                                            // This status is set only after sendChunked returned
                                            // without throwing.
                                            saveStatus.value = tr("Время прибора синхронизировано с ПК", "Device time synced with PC")
                                        } catch (e: Exception) {
                                            saveStatus.value = tr("Не удалось синхронизировать время", "Time sync failed")
                                        }
                                    }
                                        },
                                        modifier = Modifier.weight(1f)
                                    )
                                }
                }
}
