package com.garvimex.verification

/**
 * What the registry says about one logger, in both languages, as the device info card shows it:
 * a coloured [headlineRu]/[headlineEn] by [tone], the detail lines under it and, when a record was
 * found, [registryUrl], its page in the registry (shown only through
 * [FgisMeterVerification.sanitizeFgisUserLink]).
 */
data class MeterVerificationSummary(
    val headlineRu: String,
    val headlineEn: String,
    val linesRu: List<String>,
    val linesEn: List<String>,
    val tone: MeterVerificationTone,
    val registryUrl: String?,
)
