/*
 * Checks how feedbackMessageTone classifies message text. Device operation messages from I18n must
 * get error, success or info tone in every language, and two plain strings cover the case where an
 * error word appears after the opening word and the neutral case.
 */
package com.garvimex.theme

import com.garvimex.I18n
import com.garvimex.TrKey
import com.garvimex.common.AppLanguage
import kotlin.test.Test
import kotlin.test.assertEquals

class FeedbackMessageToneTest {
    private fun tone(lang: AppLanguage, key: TrKey) = I18n.string(lang, key).feedbackMessageTone()

    @Test
    fun deviceOperationMessagesGetTheirToneInBothLanguages() {
        // Each key must keep the same tone in every language, so translations need words that
        // signal the same tone.
        for (lang in AppLanguage.values()) {
            assertEquals(FeedbackMessageTone.ERROR, tone(lang, TrKey.SETTINGS_ERASE_ERR_NOT_CONNECTED))
            assertEquals(FeedbackMessageTone.ERROR, tone(lang, TrKey.SETTINGS_LEGACY_MR_YES_ERR))
            assertEquals(FeedbackMessageTone.SUCCESS, tone(lang, TrKey.SETTINGS_LEGACY_MR_YES_OK))
            assertEquals(FeedbackMessageTone.INFO, tone(lang, TrKey.SETTINGS_ERASE_STARTED))
            assertEquals(FeedbackMessageTone.INFO, tone(lang, TrKey.SETTINGS_LEGACY_MR_YES_STARTED))
        }
        // Outside the opening word an error word wins, and text with no tone word is neutral.
        assertEquals(FeedbackMessageTone.ERROR, "Not done: write failed".feedbackMessageTone())
        assertEquals(FeedbackMessageTone.NEUTRAL, "Прибор подключён".feedbackMessageTone())
    }
}
