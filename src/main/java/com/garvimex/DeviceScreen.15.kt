package com.garvimex

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.garvimex.audit.AuditAction
import com.garvimex.audit.AuditLogger
import com.garvimex.common.parseDateTimeForDeviceFields
import com.garvimex.device.DeviceConfig
import com.garvimex.device.LastConfigStore
import com.garvimex.hid.DeviceManager
import java.time.Duration
import java.time.Instant
import kotlin.math.abs

// Проверка полей перед записью конфигурации: текст ошибки или null, если можно писать.
private fun validateConfigBeforeWrite(
    manager: DeviceManager,
    translate: (String, String) -> String,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    startType: MutableState<DeviceConfig.StartType>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    deviceTime: State<Instant?>,
    startDelayMin: MutableState<String>
): String? {
    // The '#' name block is checked before any field, so its message wins.
    if (!manager.isConfigWriteAllowed()) {
        return translate(
            "⛔ Запись заблокирована: имя начинается с '#'",
            "⛔ Write blocked: name starts with '#'."
        )
    }
    if (!DeviceConfig.deviceNameFitsInDeviceBuffer(name.value)) {
        return translate(
            "Превышено допустимое количество символов в имени устройства",
            "Device name exceeds the allowed character limit"
        )
    }
    // Запуск по времени: старт не в прошлом по часам регистратора, стоп позже старта.
    if (startType.value == DeviceConfig.StartType.TIME) {
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        val tStop = parseDateTimeForDeviceFields(stopDate.value, stopTime.value)
        if (tStart == null || tStop == null) {
            return translate(
                "Проверьте дату и время старта/стопа (формат как в полях; моменты сравниваются с временем регистратора).",
                "Check start/stop date and time (same format as fields; instants are checked against the recorder clock)."
            )
        }
        val refNow = deviceTime.value
        if (refNow == null) {
            return translate(
                "Сначала обновите время регистратора (блок «Время» → «Обновить»): без него проверка старта по расписанию невозможна.",
                "Refresh the recorder clock first (Time → Refresh); scheduled start cannot be validated without it."
            )
        }
        // A start equal to the recorder time is allowed. The stop below must be strictly later
        // than the start.
        if (tStart.isBefore(refNow)) {
            return translate(
                "Старт не может быть в прошлом (ориентир — время регистратора).",
                "Start cannot be in the past (based on the recorder clock)."
            )
        }
        if (!tStop.isAfter(tStart)) {
            return translate(
                "Время окончания должно быть позже старта",
                "End time must be later than start time."
            )
        }
    }
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        // The value is trimmed, so " 5 " is accepted. Decimals or text fail.
        val delay = startDelayMin.value.trim().toIntOrNull()
        if (delay == null || !DeviceConfig.isValidStartDelayMinutes(delay)) {
            return translate(
                "Задержка старта: укажите целое число от 0 до 60 мин",
                "Start delay: enter a whole number from 0 to 60 min"
            )
        }
    }
    return null
}

private fun commitConfigToDevice(
    manager: DeviceManager,
    cfg: DeviceConfig,
    hasStartDelay: Boolean,
    translate: (String, String) -> String,
    periodOptions: List<Int>,
    name: MutableState<String>,
    period: MutableState<String>,
    recType: MutableState<DeviceConfig.RecordType>,
    startType: MutableState<DeviceConfig.StartType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    isCustomPeriod: MutableState<Boolean>
) {
    val device = manager.device
    // Edits go into the connected device's config when there is one, otherwise into cfg.
    val liveCfg = device?.config ?: cfg
    liveCfg.name = DeviceConfig.clampToDeviceNameLimit(name.value)
    // Применяем только младшие 16 бит; бит 16 (0x10000) сохраняется как был.
    val newPeriodLow = (period.value.toIntOrNull() ?: (liveCfg.period and 0xFFFF)) and 0xFFFF
    // Only the low 16 bits take the new value. For example, period 0x1003C with the field set to
    // "300" becomes 0x1012C, so bit 16 stays set. A non-numeric field keeps the old low bits.
    liveCfg.period = (liveCfg.period and 0x10000) or newPeriodLow
    liveCfg.recordType = recType.value
    liveCfg.startType = startType.value
    liveCfg.blinking = blinking.value
    // The scheduled flag is kept only for a TIME start and is cleared for every other start type.
    liveCfg.scheduled = scheduled.value && (startType.value == DeviceConfig.StartType.TIME)
    if (startType.value == DeviceConfig.StartType.TIME) {
        val tStart = parseDateTimeForDeviceFields(alarmDate.value, alarmTime.value)
        val tStop = parseDateTimeForDeviceFields(stopDate.value, stopTime.value)
        // An unparsable date aborts before writing and leaves saveStatus unchanged, but name,
        // period and flags are already assigned to liveCfg. validateConfigBeforeWrite rejects this
        // case first on the normal path.
        if (tStart == null || tStop == null) return
        liveCfg.timeAlarm = tStart
        liveCfg.timeRecStop = tStop
        // The cycle start always equals the alarm time.
        liveCfg.timeCycleStart = tStart
    }
    if (hasStartDelay && startType.value == DeviceConfig.StartType.BUTTON) {
        // The 0 fallback only applies when this is called without prior validation.
        liveCfg.startDelayMinutes = startDelayMin.value.trim().toIntOrNull() ?: 0
    }
    val ok = manager.writeConfig()
    val mainStatus = if (ok) translate("Сохранено ✓", "Saved ✓")
        else manager.lastConfigWriteError ?: translate("Ошибка записи", "Write error")
    saveStatus.value = mainStatus
    if (ok) {
        // Сохранить снимок записанной конфигурации.
        val psSec = liveCfg.period and 0xFFFF
        LastConfigStore.save(
            name.value,
            psSec,
            recType.value,
            startType.value,
            blinking.value
        )
        AuditLogger.log(
            AuditAction.CONFIG_WRITE,
            "${translate("Прибор", "Device")}: ${manager.device?.name ?: "?"}, " +
            "${translate("имя", "name")}: ${name.value}, " +
            "${translate("интервал записи", "recording interval")}: $psSec ${translate("с", "s")}",
        )
        // Обновить UI-стейт period — показать фактически записанное значение.
        period.value = psSec.toString()
        // Записанный период не из списка вариантов — считается пользовательским.
        isCustomPeriod.value = psSec !in periodOptions
    }
}

private fun proceedWithSave(
    cfg: DeviceConfig,
    startType: MutableState<DeviceConfig.StartType>,
    deviceTime: State<Instant?>,
    showClockSkewDialog: MutableState<Boolean>,
    manager: DeviceManager,
    translate: (String, String) -> String,
    hasStartDelay: Boolean,
    name: MutableState<String>,
    alarmDate: MutableState<String>,
    alarmTime: MutableState<String>,
    stopDate: MutableState<String>,
    stopTime: MutableState<String>,
    startDelayMin: MutableState<String>,
    saveStatus: MutableState<String>,
    period: MutableState<String>,
    showIntervalChangeConfirm: MutableState<Boolean>,
    isSaving: MutableState<Boolean>,
    periodOptions: List<Int>,
    recType: MutableState<DeviceConfig.RecordType>,
    blinking: MutableState<Boolean>,
    scheduled: MutableState<Boolean>,
    isCustomPeriod: MutableState<Boolean>,
    clockSkewDismissed: Boolean = false
) {
    // Расхождение часов проверяется только для «Запуск по времени».
    if (startType.value == DeviceConfig.StartType.TIME && !clockSkewDismissed) {
        val dt = deviceTime.value
        if (dt != null) {
            // The value is absolute, so a recorder 150 s ahead or 150 s behind both raise the
            // dialog. With no recorder clock this check is skipped, and validation then rejects a
            // TIME start.
            val skewSec = abs(Duration.between(dt, Instant.now()).seconds)
            // Больше 2 минут — спросить пользователя.
            if (skewSec > 120L) {
                showClockSkewDialog.value = true
                // Saving resumes only through a call with clockSkewDismissed = true.
                return
            }
        }
    }
    val err = validateConfigBeforeWrite(
        manager = manager, translate = translate, hasStartDelay = hasStartDelay,
        name = name, startType = startType,
        alarmDate = alarmDate, alarmTime = alarmTime,
        stopDate = stopDate, stopTime = stopTime,
        deviceTime = deviceTime, startDelayMin = startDelayMin
    )
    if (err != null) {
        saveStatus.value = err
        return
    }
    val newPeriod = period.value.toIntOrNull()
    val effectiveNewPeriod = (newPeriod ?: (cfg.period and 0xFFFF)) and 0xFFFF
    // A changed interval is never written directly. The confirm dialog is raised, and isSaving is
    // untouched. Comparison uses cfg, masked to 16 bits, so bit 16 alone never counts as a change.
    val periodChanged = effectiveNewPeriod != (cfg.period and 0xFFFF)
    if (periodChanged) {
        showIntervalChangeConfirm.value = true
        return
    }
    // The finally block clears isSaving even if the commit throws or returns early.
    isSaving.value = true
    try {
        commitConfigToDevice(
            manager = manager, cfg = cfg, hasStartDelay = hasStartDelay, translate = translate,
            periodOptions = periodOptions,
            name = name, period = period, recType = recType, startType = startType,
            blinking = blinking, scheduled = scheduled,
            alarmDate = alarmDate, alarmTime = alarmTime,
            stopDate = stopDate, stopTime = stopTime,
            startDelayMin = startDelayMin, saveStatus = saveStatus,
            isCustomPeriod = isCustomPeriod
        )
    } finally {
        isSaving.value = false
    }
}
