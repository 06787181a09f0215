package com.garvimex.common

import java.util.Locale

/** The interface language. RU is the default everywhere a language is not yet chosen. */
enum class AppLanguage {
    RU,
    EN;

    /** The locale that matches the language: ru-RU or en-US. */
    fun toLocale(): Locale = if (this == EN) Locale.US else localeRU
}
