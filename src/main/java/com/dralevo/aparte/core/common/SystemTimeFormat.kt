package com.dralevo.aparte.core.common

import java.time.Instant
import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

import kotlinx.datetime.TimeZone
import kotlinx.datetime.toJavaZoneId

/**
 * [TimeFormat] built on the platform's localized short time and date patterns.
 */
class SystemTimeFormat(
  override val timeZone: TimeZone = TimeZone.currentSystemDefault(),
  locale: Locale = Locale.getDefault(Locale.Category.FORMAT),
) : TimeFormat {
  /**
   * Converting once here means every formatter below shares the same java.time zone.
   */
  private val zone: ZoneId = timeZone.toJavaZoneId()
  /**
   * The zone is needed because an Instant has no time-of-day fields of its own; without it,
   * formatting throws.
   */
  private val time: DateTimeFormatter = DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).withLocale(locale).withZone(zone)

  // The locale's short date pattern with the year field removed.
  private val day: DateTimeFormatter = DateTimeFormatter.ofPattern(withoutYear(shortDate(locale)), locale).withZone(zone)

  override fun clock(epochMs: Long): String = time.format(Instant.ofEpochMilli(epochMs))

  override fun dayMonth(epochMs: Long): String = day.format(Instant.ofEpochMilli(epochMs))

  companion object {
    // Matches the year run plus the separators after it, e.g. "dd.MM.yyyy" becomes "dd.MM." and
    // then trims to "dd.MM".
    private val YEAR = Regex("y+[^\\p{L}']*")

    /**
     * Removes the year field and the separators following it, then trims trailing characters
     * that are neither letters nor quotes.
     */
    fun withoutYear(datePattern: String): String =
      YEAR.replace(datePattern, "").trimEnd { !it.isLetter() && it != '\'' }

    // A null time style asks for the date-only pattern.
    private fun shortDate(locale: Locale): String =
      DateTimeFormatterBuilder.getLocalizedDateTimePattern(FormatStyle.SHORT, null, IsoChronology.INSTANCE, locale)
  }
}
