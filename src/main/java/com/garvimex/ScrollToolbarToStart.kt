package com.garvimex

import androidx.compose.foundation.ScrollState

/** Возвращает панель инструментов онлайн-заголовка к левому краю. */
internal suspend fun scrollToolbarToStart(toolbarScroll: ScrollState) {
    // Jumps straight to offset 0, the left edge, without animating.
    toolbarScroll.scrollTo(0)
}
