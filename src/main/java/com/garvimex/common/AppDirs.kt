package com.garvimex.common

import java.io.File

/**
 * The one folder for every file the program writes: logs, the audit journal, templates, the last
 * configuration and the log-export password file. It is the system property `eclerk.dataDir` when
 * set (tests and the stand-in start set it), else `~/.eclerk`. Read on every call, so a property
 * set later still applies.
 */
object AppDirs {
    fun dataDir(): File {
        val dir = System.getProperty("eclerk.dataDir")?.takeIf { it.isNotBlank() }?.let(::File)
            ?: File(System.getProperty("user.home"), ".eclerk")
        dir.mkdirs()
        return dir
    }

    /** A file directly in the data folder. */
    fun file(name: String): File = File(dataDir(), name)
}
