package com.garvimex.reports

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device

/**
 * What a report holds, as the report and online export dialogs set it.
 *
 * [channelSelected] and [channelFilters] are indexed by raw channel; a channel past the end of
 * [channelSelected] is included, one past the end of [channelFilters] is unbounded. The derived
 * Td / AH columns appear only when [canShowDerivedHygro] and their own flag are set. [timeFrom] and
 * [timeTo] are typed dates ("dd.MM.yyyy HH:mm:ss"), applied when [timeFilterEnabled]; a blank or
 * unreadable side is open.
 */
data class ReportSettings(
    val channelSelected: List<Boolean> = emptyList(),
    val channelFilters: List<ChannelFilter> = emptyList(),
    val canShowDerivedHygro: Boolean = false,
    val device: Device? = null,
    val appLang: AppLanguage = AppLanguage.RU,
    val docName: String = "",
    val objName: String = "",
    val orgName: String = "",
    val executor: String = "",
    val timeFilterEnabled: Boolean = false,
    val timeFrom: String = "",
    val timeTo: String = "",
    val includeSummary: Boolean = true,
    val includeChart: Boolean = true,
    val includeTable: Boolean = true,
    val includeViolations: Boolean = true,
    val includeDerivedDewPoint: Boolean = false,
    val includeDerivedAbsoluteHumidity: Boolean = false,
)
