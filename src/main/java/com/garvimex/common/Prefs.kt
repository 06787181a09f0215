package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The one store of user preferences: multiplatform-settings over java.util.prefs (user root), the
 * same store that the theme flag is written to. Tests redirect it with -Djava.util.prefs.userRoot.
 */
internal val appSettings: Settings by lazy { Settings() }

private inline fun <reified E : Enum<E>> readEnum(key: String, default: E): E =
    appSettings.getStringOrNull(key)?.let { name -> enumValues<E>().firstOrNull { it.name == name } } ?: default

/** The interface language. Kept in memory too, because DeviceManager.tr() reads it for every string. */
object UiLanguagePrefs {
    internal const val KEY = "ui_language"

    @Volatile
    private var cached: AppLanguage? = null

    fun language(): AppLanguage =
        cached ?: readEnum(KEY, AppLanguage.RU).also { cached = it }

    fun setLanguage(lang: AppLanguage) {
        cached = lang
        appSettings.putString(KEY, lang.name)
    }
}

enum class TemperatureDisplayUnit { CELSIUS, FAHRENHEIT }

enum class PressureHpaDisplayUnit { HPA, KPA, MMHG }

enum class PressureKgfDisplayUnit { KGF_PER_CM2, MPA, BAR, PSI }

/** Units and precision for shown values. Every setter bumps [version], so the app recomposes. */
object DisplayUnitsPrefs {
    internal const val KEY_TEMPERATURE = "units_temperature"
    internal const val KEY_PRESSURE_HPA = "units_pressure_hpa"
    internal const val KEY_PRESSURE_KGF = "units_pressure_kgf"
    internal const val KEY_VALUE_DECIMALS = "units_value_decimals"

    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version.asStateFlow()

    fun temperatureUnit(): TemperatureDisplayUnit = readEnum(KEY_TEMPERATURE, TemperatureDisplayUnit.CELSIUS)
    fun pressureHpaUnit(): PressureHpaDisplayUnit = readEnum(KEY_PRESSURE_HPA, PressureHpaDisplayUnit.HPA)
    fun pressureKgfUnit(): PressureKgfDisplayUnit = readEnum(KEY_PRESSURE_KGF, PressureKgfDisplayUnit.KGF_PER_CM2)
    fun valueDecimals(): Int = appSettings.getInt(KEY_VALUE_DECIMALS, 1)

    fun setTemperatureUnit(unit: TemperatureDisplayUnit) = put { appSettings.putString(KEY_TEMPERATURE, unit.name) }
    fun setPressureHpaUnit(unit: PressureHpaDisplayUnit) = put { appSettings.putString(KEY_PRESSURE_HPA, unit.name) }
    fun setPressureKgfUnit(unit: PressureKgfDisplayUnit) = put { appSettings.putString(KEY_PRESSURE_KGF, unit.name) }
    fun setValueDecimals(decimals: Int) = put { appSettings.putInt(KEY_VALUE_DECIMALS, decimals) }

    private inline fun put(write: () -> Unit) {
        write()
        _version.update { it + 1 }
    }
}

/**
 * Date display: the OS style, or the user's patterns (defaults [DEFAULT_DATE_TIME_PATTERN] and
 * [DEFAULT_DATE_PATTERN]). The patterns are shared by both languages.
 */
object DateFormatPrefs {
    private const val KEY_USE_SYSTEM = "date_use_system"
    private const val KEY_DATE_TIME_PATTERN = "date_time_pattern"
    private const val KEY_DATE_PATTERN = "date_pattern"

    fun useSystemFormat(): Boolean = appSettings.getBoolean(KEY_USE_SYSTEM, false)
    fun dateTimePattern(): String = appSettings.getString(KEY_DATE_TIME_PATTERN, DEFAULT_DATE_TIME_PATTERN)
    fun datePattern(): String = appSettings.getString(KEY_DATE_PATTERN, DEFAULT_DATE_PATTERN)
    fun setUseSystemFormat(on: Boolean) = appSettings.putBoolean(KEY_USE_SYSTEM, on)
    fun setDateTimePattern(pattern: String) = appSettings.putString(KEY_DATE_TIME_PATTERN, pattern)
    fun setDatePattern(pattern: String) = appSettings.putString(KEY_DATE_PATTERN, pattern)
}
