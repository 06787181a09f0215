package com.garvimex.common

import java.time.DateTimeException
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.time.format.ResolverStyle
import java.util.Locale

const val DEFAULT_DATE_TIME_PATTERN = "dd.MM.yyyy HH:mm:ss"
const val DEFAULT_DATE_PATTERN = "dd.MM.yyyy"

val localeRU: Locale = Locale.forLanguageTag("ru-RU")

private val deviceDateFormat = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT)
private val deviceTimeFormat = DateTimeFormatter.ofPattern("HH:mm:ss").withResolverStyle(ResolverStyle.STRICT)
private val flexibleDateFormat = DateTimeFormatter.ofPattern("d.M.uuuu").withResolverStyle(ResolverStyle.STRICT)

/**
 * Formats in the system zone: the OS style (the OS format locale) when [DateFormatPrefs.useSystemFormat],
 * else the user's [pattern]; a pattern that fails falls back to [default].
 */
private fun formatInstant(instant: Instant, pattern: String, default: String, osStyle: () -> DateTimeFormatter): String {
    val zone = ZoneId.systemDefault()
    if (DateFormatPrefs.useSystemFormat()) {
        return osStyle().withLocale(Locale.getDefault(Locale.Category.FORMAT)).withZone(zone).format(instant)
    }
    return try {
        DateTimeFormatter.ofPattern(pattern).withZone(zone).format(instant)
    } catch (e: IllegalArgumentException) {
        DateTimeFormatter.ofPattern(default).withZone(zone).format(instant)
    } catch (e: DateTimeException) {
        DateTimeFormatter.ofPattern(default).withZone(zone).format(instant)
    }
}

/** Date and time as the user chose to see them (see [DateFormatPrefs]). */
fun dateTimeString(instant: Instant): String =
    formatInstant(instant, DateFormatPrefs.dateTimePattern(), DEFAULT_DATE_TIME_PATTERN) {
        DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM)
    }

/** Date only, as the user chose to see it (see [DateFormatPrefs]). */
fun dateString(instant: Instant): String =
    formatInstant(instant, DateFormatPrefs.datePattern(), DEFAULT_DATE_PATTERN) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.MEDIUM)
    }

/** Always the full "dd.MM.yyyy HH:mm:ss" in the system zone, whatever the display preference. */
fun fullDateTimeString(instant: Instant): String =
    DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_PATTERN).withZone(ZoneId.systemDefault()).format(instant)

/** The device clock text, or "—" when there is no USB device or no time read yet. */
fun deviceTimeTextOrDash(t: Instant?, hasUsbDevice: Boolean): String =
    if (!hasUsbDevice || t == null) "—" else dateTimeString(t)

/** The device form fields, [date] "dd.MM.yyyy" and [time] "HH:mm:ss", in the system zone; null if either is invalid. */
fun parseDateTimeForDeviceFields(date: String, time: String): Instant? = try {
    LocalDateTime.of(LocalDate.parse(date.trim(), deviceDateFormat), LocalTime.parse(time.trim(), deviceTimeFormat))
        .atZone(ZoneId.systemDefault()).toInstant()
} catch (e: DateTimeException) {
    null
}

/**
 * A time typed as H:m[:s] (also with dots) or as 4/6 digits (HHmm, HHmmss); null if not a valid time.
 */
fun parseTimeHmsFlexible(s: String): LocalTime? {
    val text = s.trim()
    val parts = if (text.isNotEmpty() && text.all { it.isDigit() } && (text.length == 4 || text.length == 6)) {
        text.chunked(2)
    } else {
        text.split(':', '.').map { it.trim() }
    }
    if (parts.size !in 2..3 || parts.any { it.isEmpty() || it.length > 2 || !it.all(Char::isDigit) }) return null
    return try {
        LocalTime.of(parts[0].toInt(), parts[1].toInt(), parts.getOrNull(2)?.toInt() ?: 0)
    } catch (e: DateTimeException) {
        null
    }
}

/**
 * "d.M.yyyy", optionally followed by a time that [parseTimeHmsFlexible] accepts (after a space or
 * 'T'), in the system zone, or an ISO-8601 instant; null otherwise. A date alone means midnight.
 */
fun parseDateTimeFlexible(s: String): Instant? {
    val text = s.trim()
    try {
        return Instant.parse(text)
    } catch (e: DateTimeException) {
        // not ISO-8601; try the dotted form below
    }
    val parts = text.split(' ', 'T').filter { it.isNotEmpty() }
    if (parts.size !in 1..2) return null
    val date = try {
        LocalDate.parse(parts[0], flexibleDateFormat)
    } catch (e: DateTimeException) {
        return null
    }
    val time = if (parts.size == 2) parseTimeHmsFlexible(parts[1]) ?: return null else LocalTime.MIDNIGHT
    return LocalDateTime.of(date, time).atZone(ZoneId.systemDefault()).toInstant()
}

/** "HH:mm:ss" from the first six digits of [s]; [s] as it is when it holds fewer than six digits. */
fun canonicalizeTimeHmsInput(s: String): String {
    val d = s.filter { it.isDigit() }
    if (d.length < 6) return s
    return "${d.substring(0, 2)}:${d.substring(2, 4)}:${d.substring(4, 6)}"
}

/**
 * Masks typed digits as HH:mm:ss, keeping at most 6 digits; six digits give the canonical form.
 * A colon is appended as soon as a group fills, unless the user is deleting (shorter than [previous]).
 */
fun formatTimeHmsMaskInputOrCanonical(input: String, previous: String): String {
    val d = input.filter { it.isDigit() }.take(6)
    if (d.length == 6) return canonicalizeTimeHmsInput(d)
    val isDeleting = input.length < previous.length
    val res = StringBuilder(d.take(2))
    if (d.length > 2 || (!isDeleting && d.length == 2)) res.append(':').append(d.drop(2).take(2))
    if (d.length > 4 || (!isDeleting && d.length == 4)) res.append(':').append(d.drop(4))
    return res.toString()
}

/** Extension form of [formatTimeHmsMaskInputOrCanonical]; the receiver is the input. */
@JvmName("formatTimeHmsMaskInputOrCanonicalOf")
fun String.formatTimeHmsMaskInputOrCanonical(previous: String): String =
    formatTimeHmsMaskInputOrCanonical(this, previous)

/**
 * The logger's clock epoch, 2000-01-01T00:00:00Z. Protocol decision: the device clock counts
 * unsigned 32-bit seconds since this moment, in UTC.
 */
const val DEVICE_EPOCH_OFFSET_SECONDS = 946_684_800L

/**
 * Device clock seconds for [instant]: whole seconds since 2000-01-01T00:00:00Z (UTC), clamped to
 * the unsigned 32-bit range 0..0xFFFFFFFF. Exact inverse of [deviceEpochSecondsToInstant].
 */
fun instantToDeviceEpochSeconds(instant: Instant): Long =
    (instant.epochSecond - DEVICE_EPOCH_OFFSET_SECONDS).coerceIn(0L, 0xFFFFFFFFL)

/**
 * The instant of a device clock value: [seconds] (taken as unsigned 32-bit, masked with 0xFFFFFFFF)
 * since 2000-01-01T00:00:00Z (UTC).
 */
fun deviceEpochSecondsToInstant(seconds: Long): Instant =
    Instant.ofEpochSecond((seconds and 0xFFFFFFFFL) + DEVICE_EPOCH_OFFSET_SECONDS)
