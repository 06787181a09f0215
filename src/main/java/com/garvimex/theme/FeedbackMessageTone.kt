package com.garvimex.theme

import androidx.compose.ui.graphics.Color

/** Тон строки статуса операции. */
enum class FeedbackMessageTone {
    /** Нейтральная подсказка. */
    NEUTRAL,
    /** Операция запущена или выполняется. */
    INFO,
    /** Операция завершена. */
    SUCCESS,
    /** Ошибка. */
    ERROR,
}

/**
 * Picks the tone from the words of the message, in RU or EN. A message that opens with "Готово" or
 * "Done" is a success even when its advice goes on to mention an error; otherwise an error word
 * anywhere wins over a started/in-progress word. A message with none of the words is neutral.
 */
fun String.feedbackMessageTone(): FeedbackMessageTone {
    val s = trim().lowercase()
    return when {
        s.startsWith("готово") || s.startsWith("done") -> FeedbackMessageTone.SUCCESS
        listOf("ошибка", "error", "не удалось", "failed").any { it in s } -> FeedbackMessageTone.ERROR
        listOf("запущена", "выполняется", "started", "in progress").any { it in s } -> FeedbackMessageTone.INFO
        else -> FeedbackMessageTone.NEUTRAL
    }
}

/** Text colour of a status line; the dark theme takes the lighter shade of each colour. */
fun FeedbackMessageTone.feedbackMessageTextColor(isDark: Boolean): Color = when (this) {
    FeedbackMessageTone.ERROR -> if (isDark) Color(0xFFF87171) else DS.Red600
    FeedbackMessageTone.SUCCESS -> if (isDark) DS.Green400 else DS.Green600
    FeedbackMessageTone.INFO -> if (isDark) DS.Blue400 else DS.Blue600
    FeedbackMessageTone.NEUTRAL -> if (isDark) DS.TextMutedDark else DS.TextMutedLight
}
