package com.garvimex

import androidx.compose.runtime.MutableState

import com.garvimex.common.AppLanguage
import com.garvimex.device.Device
import com.garvimex.verification.FgisMeterVerification
import com.garvimex.verification.MeterVerificationOutcome
import com.garvimex.verification.MeterVerificationSummary

/** Меняет [verificationBusy], [verificationError], [verificationSummary]. */
suspend fun deviceInfoVerification(
    device: Device,
    appLang: AppLanguage,
    verificationBusy: MutableState<Boolean>,
    verificationSummary: MutableState<MeterVerificationSummary?>,
    verificationError: MutableState<String?>
) {
    // Marks busy before the check suspends; both outcomes below lead to the reset.
    verificationBusy.value = true
    when (val r = FgisMeterVerification.check(device)) {
        is MeterVerificationOutcome.Failure -> {
            // Clears the summary so an earlier success never shows beside this error.
            verificationSummary.value = null
            // Any language other than RU gets the English text.
            verificationError.value = if (appLang == AppLanguage.RU) r.messageRu else r.messageEn
        }

        is MeterVerificationOutcome.Success -> {
            verificationError.value = null
            verificationSummary.value = r.summary
        }
    }
    verificationBusy.value = false
}
