/*
 * Checks that the language and display-unit preferences land in the default Settings store under
 * their keys as enum names. It also checks that each of the four unit setters raises
 * DisplayUnitsPrefs.version, which is compared before and after each call. Stored values are read
 * back both through the prefs objects and straight from Settings.
 */
package com.garvimex.common

import com.russhwolf.settings.Settings
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class PrefsTest {
    @Test
    fun languageIsWrittenToTheStore() {
        UiLanguagePrefs.setLanguage(AppLanguage.EN)
        assertEquals(AppLanguage.EN, UiLanguagePrefs.language())
        // A new Settings() reads the same store, so this is the raw stored string: the enum name.
        assertEquals("EN", Settings().getStringOrNull(UiLanguagePrefs.KEY))
        // The language is left at RU when the test ends.
        UiLanguagePrefs.setLanguage(AppLanguage.RU)
        assertEquals("RU", Settings().getStringOrNull(UiLanguagePrefs.KEY))
    }

    @Test
    fun unitsPersistAndEverySetterBumpsVersion() {
        val setters = listOf<() -> Unit>(
            { DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.FAHRENHEIT) },
            { DisplayUnitsPrefs.setPressureHpaUnit(PressureHpaDisplayUnit.MMHG) },
            { DisplayUnitsPrefs.setPressureKgfUnit(PressureKgfDisplayUnit.PSI) },
            { DisplayUnitsPrefs.setValueDecimals(2) },
        )
        for (set in setters) {
            // The value is taken just before each setter, so each setter must raise it on its own,
            // not only the loop as a whole.
            val before = DisplayUnitsPrefs.version.value
            set()
            assertTrue(DisplayUnitsPrefs.version.value > before)
        }
        assertEquals(TemperatureDisplayUnit.FAHRENHEIT, DisplayUnitsPrefs.temperatureUnit())
        assertEquals(PressureHpaDisplayUnit.MMHG, DisplayUnitsPrefs.pressureHpaUnit())
        assertEquals(PressureKgfDisplayUnit.PSI, DisplayUnitsPrefs.pressureKgfUnit())
        assertEquals(2, DisplayUnitsPrefs.valueDecimals())
        // The kgf unit is stored by its enum name, here PSI.
        assertEquals("PSI", Settings().getStringOrNull(DisplayUnitsPrefs.KEY_PRESSURE_KGF))
        // The store is shared by the test classes that run after this one: back to the defaults.
        DisplayUnitsPrefs.setTemperatureUnit(TemperatureDisplayUnit.CELSIUS)
        DisplayUnitsPrefs.setPressureHpaUnit(PressureHpaDisplayUnit.HPA)
        DisplayUnitsPrefs.setPressureKgfUnit(PressureKgfDisplayUnit.KGF_PER_CM2)
        DisplayUnitsPrefs.setValueDecimals(1)
    }
}
