/*
 * Holds the app's fixed Compose colour palette and picks light or dark variants of it. Screens
 * pass an isDark flag to the helper functions, and each helper returns the dark value when the
 * flag is true and the light value otherwise. No theme state is read here, so the caller decides
 * the mode. checkboxColors combines the shared blue accent, the mode-dependent colour from
 * checkboxUnchecked and a white check mark through CheckboxDefaults.colors. The lower-case
 * properties at the end return the same values as their capitalised counterparts.
 */
package com.garvimex.theme

import androidx.compose.material3.CheckboxDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Кастомные цвета
object DS {
    // Primary Blue
    val Blue600 = Color(0xFF2563EB)   // основной синий
    val Blue700 = Color(0xFF1D4ED8)   // тёмнее
    val Blue100 = Color(0xFFDBEAFE)   // лёгкий фон
    val Blue400 = Color(0xFF60A5FA)

    // Surfaces
    val SurfaceLight = Color(0xFFFFFFFF)
    val SurfaceDark  = Color(0xFF18181B)

    val BgLight      = Color(0xFFF3F4F6)   // фон страниц
    val BgDark       = Color(0xFF0F0F10)

    /**
     * ContainerLight has the same literal as BgLight, so in light mode containers do not stand out
     * from the page background.
     */
    val ContainerLight = Color(0xFFF3F4F6) // контейнеры
    val ContainerDark  = Color(0xFF27272A)

    // Borders
    val BorderLight    = Color(0xFFE5E7EB)
    /**
     * BorderDark has the same literal as ContainerDark, so in dark mode a border drawn on a
     * container blends into it.
     */
    val BorderDark     = Color(0xFF27272A)

    // Text
    val TextPrimaryLight = Color(0xFF111827)
    val TextPrimaryDark  = Color(0xFFFFFFFF)
    val TextMutedLight   = Color(0xFF6B7280)
    val TextMutedDark    = Color(0xFF9CA3AF)
    val TextSubLight     = Color(0xFF374151)
    val TextSubDark      = Color(0xFFD4D4D8)

    // Semantic
    val Red600    = Color(0xFFDC2626)
    val Red100    = Color(0xFFFEE2E2)
    val Red900bg  = Color(0xFF450A0A)
    val Green600  = Color(0xFF16A34A)
    val Green400  = Color(0xFF4ADE80)
    val Amber400  = Color(0xFFFBBF24)
    val Amber500  = Color(0xFFF59E0B)

    // Channel accent colors
    val ChannelColors = listOf(
        Color(0xFFEF4444), // red
        Color(0xFF3B82F6), // blue
        Color(0xFF10B981), // green
        Color(0xFF8B5CF6), // purple
        Color(0xFFF59E0B), // amber
        Color(0xFF06B6D4), // cyan
    )

    /**
     * These helpers read no composition state and only choose between two constants. For example,
     * surface(true) returns SurfaceDark and surface(false) returns SurfaceLight.
     */
    @Composable
    fun surface(isDark: Boolean)   = if (isDark) SurfaceDark   else SurfaceLight

    @Composable
    fun bg(isDark: Boolean)        = if (isDark) BgDark        else BgLight

    @Composable
    fun container(isDark: Boolean) = if (isDark) ContainerDark else ContainerLight

    @Composable
    fun border(isDark: Boolean)    = if (isDark) BorderDark    else BorderLight

    @Composable
    fun textPrimary(isDark: Boolean) = if (isDark) TextPrimaryDark else TextPrimaryLight

    @Composable
    fun textMuted(isDark: Boolean)   = if (isDark) TextMutedDark   else TextMutedLight

    @Composable
    fun textSub(isDark: Boolean)     = if (isDark) TextSubDark     else TextSubLight

    @Composable
    fun checkboxColors(isDark: Boolean) = CheckboxDefaults.colors(
        // Активное состояние
        checkedColor = Blue600,
        // Пустое состояние
        uncheckedColor = checkboxUnchecked(isDark),
        // Цвет галочки (белый)
        checkmarkColor = Color.White,
        )


    /**
     * This function is not composable, so code outside composition can call it too. checkboxColors
     * uses it for the unchecked state.
     */
    fun checkboxUnchecked(isDark: Boolean): Color = if (isDark) Color(0xFFCBD5E1) else Color(0xFF6B7280)

    // Lower-case names the screens use. Each one with a capitalised twin would get the same JVM
    // getter, so the alias's getter is renamed.
    @get:JvmName("blue600Alias") val blue600 get() = Blue600
    @get:JvmName("blue400Alias") val blue400 get() = Blue400
    @get:JvmName("red600Alias") val red600 get() = Red600
    @get:JvmName("red100Alias") val red100 get() = Red100
    @get:JvmName("red900bgAlias") val red900bg get() = Red900bg
    @get:JvmName("green600Alias") val green600 get() = Green600
    @get:JvmName("amber500Alias") val amber500 get() = Amber500
    @get:JvmName("textPrimaryLightAlias") val textPrimaryLight get() = TextPrimaryLight
    @get:JvmName("textMutedLightAlias") val textMutedLight get() = TextMutedLight
    @get:JvmName("borderLightAlias") val borderLight get() = BorderLight
    @get:JvmName("containerLightAlias") val containerLight get() = ContainerLight
    @get:JvmName("containerDarkAlias") val containerDark get() = ContainerDark
    /**
     * These four names differ from every capitalised property, so their getters do not clash and
     * need no JvmName.
     */
    val lightTextPrimary get() = TextPrimaryLight
    val darkTextPrimary get() = TextPrimaryDark
    val lightBorder get() = BorderLight
    val darkBorder get() = BorderDark
    }
