package com.garvimex

/** Режим графика онлайн: общий или раздельный. */
internal enum class OnlineChartMode { COMBINED, SPLIT }
