/*
 * Shared spacing values in dp, from 4 for xs up to 24 for lg.
 */
package com.garvimex.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

// Spacing tokens
object Spacing {
    val xs: Dp = 4.dp
    val sm: Dp = 8.dp
    val md: Dp = 16.dp
    val lg: Dp = 24.dp
}
