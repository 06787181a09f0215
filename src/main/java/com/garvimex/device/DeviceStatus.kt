package com.garvimex.device

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import com.garvimex.LocalAppLanguage
import com.garvimex.common.AppLanguage

/**
 * Logger state; [code] is the byte in the GET_STATUS reply ([2]) and the target of SET_STATUS.
 * ON: recording (a new session opens on entering ON, one record per period); OFF: not
 * recording; WAIT: armed, waiting for the button or the start time. Other codes are UNKNOWN.
 */
enum class DeviceStatus(val code: Byte) {
    ON(2),
    OFF(1),
    WAIT(3),
    ERROR(4),
    UNKNOWN(0);

    companion object {
        fun fromByte(b: Byte): DeviceStatus = entries.firstOrNull { it != UNKNOWN && it.code == b } ?: UNKNOWN
    }
}

private fun pick(lang: AppLanguage, ru: String, en: String): String = if (lang == AppLanguage.EN) en else ru

@Composable
@ReadOnlyComposable
fun localizedTitle(status: DeviceStatus): String {
    val lang = LocalAppLanguage.current
    return when (status) {
        DeviceStatus.ON -> pick(lang, "Включён", "On")
        DeviceStatus.OFF -> pick(lang, "Выключен", "Off")
        DeviceStatus.WAIT -> pick(lang, "Ожидание старта", "Waiting for start")
        DeviceStatus.ERROR -> pick(lang, "Ошибка", "Error")
        DeviceStatus.UNKNOWN -> pick(lang, "Неизвестно", "Unknown")
    }
}

@JvmName("localizedTitleOfStatus")
@Composable
@ReadOnlyComposable
fun DeviceStatus.localizedTitle(): String = localizedTitle(this)

@Composable
@ReadOnlyComposable
fun localizedTitle(recordType: DeviceConfig.RecordType): String {
    val lang = LocalAppLanguage.current
    return when (recordType) {
        DeviceConfig.RecordType.TEMP -> pick(lang, "Текущее значение", "Instant value")
        DeviceConfig.RecordType.AVERAGE -> pick(lang, "Среднее за интервал", "Average over interval")
        DeviceConfig.RecordType.UNKNOWN -> pick(lang, "Неизвестно", "Unknown")
    }
}

@Composable
@ReadOnlyComposable
fun DeviceConfig.StartType.localizedTitle(): String {
    val lang = LocalAppLanguage.current
    return when (this) {
        DeviceConfig.StartType.IMMEDIATE -> pick(lang, "Сразу", "Immediately")
        DeviceConfig.StartType.BUTTON -> pick(lang, "По кнопке", "By button")
        DeviceConfig.StartType.TIME -> pick(lang, "По времени", "By time")
        DeviceConfig.StartType.UNKNOWN -> pick(lang, "Неизвестно", "Unknown")
    }
}
