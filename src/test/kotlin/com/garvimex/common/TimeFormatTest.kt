/*
 * Checks two things. A custom date-time pattern that fails to parse falls back to
 * DEFAULT_DATE_TIME_PATTERN, while a valid date pattern is used as given. Device time counts
 * seconds from 2000-01-01 UTC, and the conversion works in both directions.
 */
package com.garvimex.common

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlin.test.Test
import kotlin.test.assertEquals

class TimeFormatTest {
    @Test
    fun badDatePatternFallsBackToTheDefault() {
        val t = Instant.parse("2024-03-05T10:15:30Z")
        // Turns the system format off, so the custom patterns set next are the ones in play.
        DateFormatPrefs.setUseSystemFormat(false)
        // The quote is never closed, so DateTimeFormatter rejects this pattern.
        DateFormatPrefs.setDateTimePattern("dd.MM 'unclosed")
        DateFormatPrefs.setDatePattern("yyyy-MM-dd")
        try {
            val zone = ZoneId.systemDefault()
            assertEquals(DateTimeFormatter.ofPattern(DEFAULT_DATE_TIME_PATTERN).withZone(zone).format(t), dateTimeString(t))
            assertEquals(DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(zone).format(t), dateString(t))
        } finally {
            DateFormatPrefs.setDateTimePattern(DEFAULT_DATE_TIME_PATTERN)
            DateFormatPrefs.setDatePattern(DEFAULT_DATE_PATTERN)
        }
    }

    @Test
    fun deviceClockCountsFromYear2000Utc() {
        val epoch2000 = Instant.parse("2000-01-01T00:00:00Z")
        assertEquals(0L, instantToDeviceEpochSeconds(epoch2000))
        assertEquals(epoch2000, deviceEpochSecondsToInstant(0L))
        val t = Instant.parse("2024-03-05T10:15:30Z")
        // A whole-second instant survives the trip to device seconds and back.
        assertEquals(t, deviceEpochSecondsToInstant(instantToDeviceEpochSeconds(t)))
    }
}
