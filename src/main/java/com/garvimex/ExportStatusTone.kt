package com.garvimex

/** Тон строки статуса экспорта. */
private enum class ExportStatusTone {
    /** Фоновая подсказка. */
    NEUTRAL,
    /** Успешное сохранение. */
    SUCCESS,
    /** Ошибка записи. */
    ERROR,
}
