package com.dralevo.aparte.feature.agenda

import kotlinx.datetime.LocalDate

/**
 * The fetched event window: the span of days from [first] to [last], with its bounds in
 * milliseconds.
 */
data class ReadWindow(
  val first: LocalDate,
  val last: LocalDate,
  val startMs: Long,
  val endMs: Long,
) {
  /**
   * Inclusive at both ends, so a one-day window has first equal to last.
   */
  operator fun contains(date: LocalDate): Boolean = date >= first && date <= last

  /** [date] pulled inside the fetched span. */
  fun clamp(date: LocalDate): LocalDate = if (date < first) first else if (date > last) last else date
}
