package com.garvimex

/** Тон строки статуса экспорта. */
internal enum class ExportStatusTone {
    /** Фоновая подсказка. */
    NEUTRAL,
    /** Успешное сохранение. */
    SUCCESS,
    /** Ошибка записи. */
    ERROR,
}
