package com.garvimex

import androidx.compose.runtime.Stable

/** Сохраняемое состояние графиков и таблиц. */
@Stable
class MainScreensRetained {
    /**
     * Both holders are created once and live as long as this instance.
     */
    val chart = ChartNavigationRetained()
    val data = DataNavigationRetained()
}
