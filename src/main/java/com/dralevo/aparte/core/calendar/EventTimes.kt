package com.dralevo.aparte.core.calendar

import java.time.Instant
import java.time.OffsetDateTime
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.toInstant

/**
 * The providers' times as epoch milliseconds. Text that does not read as a time gives null, so
 * the caller drops or falls back rather than failing the whole slice.
 */
object EventTimes {
    /** [ms] as an RFC 3339 UTC time, e.g. "2025-03-01T09:00:00Z", for a request's range. */
    fun iso(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    /** The start of the day [item] names, in [zone]: "2025-03-01", or a time whose date is read. */
    fun day(item: String?, zone: TimeZone): Long? =
        item?.let { runCatching { LocalDate.parse(it.take(10)).atStartOfDayIn(zone).toEpochMilliseconds() }.getOrNull() }

    /** A time with no offset that the provider sent in UTC, e.g. "2025-03-01T09:00:00.0000000". */
    fun utc(text: String): Long? =
        runCatching { LocalDateTime.parse(text.removeSuffix("Z")).toInstant(TimeZone.UTC).toEpochMilliseconds() }.getOrNull()

    /** A time with its offset, e.g. "2025-03-01T09:00:00-03:00" or "2025-03-01T12:00:00.000Z". */
    fun instant(text: String?): Long? =
        text?.let { runCatching { OffsetDateTime.parse(it).toInstant().toEpochMilli() }.getOrNull() }
}
