package com.garvimex

import com.garvimex.common.AppLanguage

object I18n {
    fun string(lang: AppLanguage, key: TrKey, vararg args: Any?): String {
        // Английский берётся только для EN, иначе русский, затем имя ключа
        val base = (if (lang == AppLanguage.EN) EN[key] else null) ?: RU[key] ?: key.name
        // With no args the text is returned unformatted, so a stray % cannot throw.
        return if (args.isEmpty()) base else String.format(base, *args)
    }
}
