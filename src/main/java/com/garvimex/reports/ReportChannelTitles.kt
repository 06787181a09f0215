/*
 * Builds column titles for report exports, with full channel titles, compact PDF channel headers,
 * and full and short titles for derived dew point and absolute humidity. Channel titles take the
 * unit from displayChannelUnit, fall back to the channel type's unit when that is blank, normalize
 * it, and append it in parentheses only when it is non-empty.
 */
package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.DeviceChannel
import com.garvimex.device.DeviceType
import com.garvimex.device.displayChannelUnit

fun normalizeExportUnitForDocuments(unit: String): String {
    // Trims the unit and replaces the one-character Celsius sign with "°C", so " ℃ " becomes "°C".
    return unit.trim().replace("℃", "°C")
}

fun reportExportChannelColumnTitle(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage
): String {
    val fromApi = displayChannelUnit(deviceType, rawChannelIndex, lang).trim()
    val unit = normalizeExportUnitForDocuments(fromApi.ifBlank { ch.chType.unit.trim() })
    val displayName = when {
        // Only a temperature channel named "T" (any case, spaces trimmed) gets the long localized
        // name; other names pass through untrimmed.
        ch.chType == DeviceChannel.Type.TEMPERATURE && ch.chName.trim().equals("T", ignoreCase = true) ->
            if (lang == AppLanguage.EN) "Temperature (T)" else "Температура (T)"
        ch.chType == DeviceChannel.Type.WETNESS && ch.chName.trim().equals("RH", ignoreCase = true) ->
            if (lang == AppLanguage.EN) "Relative humidity (RH)" else "Относительная влажность (RH)"
        else -> ch.chName
    }
    // Example: an EN temperature channel named "t" with unit "℃" gives "Temperature (T) (°C)".
    return if (unit.isEmpty()) displayName else "$displayName ($unit)"
}

/** Полные заголовки производных колонок Td и AH. */
fun reportExportDerivedHygroColumnTitles(lang: AppLanguage): Pair<String, String> {
    return if (lang == AppLanguage.EN) {
        Pair("Dew point (Td, °C)", "Absolute humidity (AH, g/m³)")
    } else {
        Pair("Точка росы (Td, °C)", "Абсолютная влажность (AH, г/м³)")
    }
}

/** Короткий заголовок канала для PDF: название и единица измерения. */
fun reportExportPdfCompactChannelHeader(
    ch: DeviceChannel,
    rawChannelIndex: Int,
    deviceType: DeviceType,
    lang: AppLanguage
): String {
    val fromApi = displayChannelUnit(deviceType, rawChannelIndex, lang).trim()
    val unit = normalizeExportUnitForDocuments(fromApi.ifBlank { ch.chType.unit.trim() })
    // Unlike the full title, the name is trimmed and never swapped for a localized long name.
    val name = ch.chName.trim()
    return if (unit.isEmpty()) name else "$name ($unit)"
}

/** Короткие заголовки производных Td и AH для PDF. */
fun reportExportPdfDerivedShortTitles(lang: AppLanguage): Pair<String, String> {
    return if (lang == AppLanguage.EN) {
        Pair("Td (°C)", "AH (g/m³)")
    } else {
        // Only the AH unit differs by language; the Td title is identical.
        Pair("Td (°C)", "AH (г/м³)")
    }
}
