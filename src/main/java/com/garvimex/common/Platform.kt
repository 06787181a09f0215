package com.garvimex.common

/**
 * The platform the program runs on. This desktop build is WINDOWS when `os.name` starts with
 * "Windows" (the HID framing adds a zero byte after the command there), else JVM. ANDROID is never
 * returned here; the entry stays because the shared HID code names it.
 */
enum class Platform {
    JVM,
    WINDOWS,
    ANDROID;

    companion object {
        private val detected: Platform =
            if (System.getProperty("os.name").orEmpty().startsWith("Windows")) WINDOWS else JVM

        fun current(): Platform = detected
    }
}

/** Same as [Platform.current]. */
fun getCurrentPlatform(): Platform = Platform.current()
