package com.garvimex

/** Версия и дата сборки. */
object GeneratedBuildInfo {
    /**
     * A const val is inlined at compile time, so dependent code must be rebuilt.
     */
    const val VERSION_BUILD: String = "2.0.1.77ab273"
    const val BUILD_DATE: String = "20.05.2026"
}
