package com.garvimex.verification

/** The result of [FgisMeterVerification.check]: an answer from the registry, or why there is none. */
sealed class MeterVerificationOutcome {
    /** The registry answered; "no records" is a success too, told by the summary's tone. */
    data class Success(val summary: MeterVerificationSummary) : MeterVerificationOutcome()

    /** The registry could not be asked or gave no readable answer. */
    data class Failure(val messageRu: String, val messageEn: String) : MeterVerificationOutcome()
}
