package com.garvimex.theme

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateOf

/**
 * Shared dark-theme switch. Screens read it as `.current.value`; the theme toggle writes the same
 * state, so every reader recomposes. Without a provider above, all readers share one light-theme
 * state.
 */
val LocalThemeIsDark: ProvidableCompositionLocal<MutableState<Boolean>> = compositionLocalOf { mutableStateOf(false) }

/** The same local under the lower-case name some screens use. */
@get:JvmName("getLocalThemeIsDarkAlias")
val localThemeIsDark: ProvidableCompositionLocal<MutableState<Boolean>> get() = LocalThemeIsDark
