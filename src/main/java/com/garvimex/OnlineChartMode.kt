package com.garvimex

/** Режим графика онлайн: общий или раздельный. */
private enum class OnlineChartMode { COMBINED, SPLIT }
