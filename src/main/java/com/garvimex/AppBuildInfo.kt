/*
 * Holds the product name, version base and build strings as constants.
 */
package com.garvimex

object AppBuildInfo {
    const val PRODUCT_NAME = "Eclerk 2.0"
    const val VERSION_BASE = "2.0"
    val versionBuild: String
        get() = "2.0.1.77ab273"
    val buildDate: String
        get() = "20.05.2026"
}
