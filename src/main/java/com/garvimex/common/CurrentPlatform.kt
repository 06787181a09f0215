package com.garvimex.common

// Kept apart from getCurrentPlatform(): in one file their JVM names would clash.
/** Same as [Platform.current]. */
val currentPlatform: Platform
    get() = Platform.current()
