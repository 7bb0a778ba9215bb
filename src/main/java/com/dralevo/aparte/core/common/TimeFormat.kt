package com.dralevo.aparte.core.common

import kotlinx.datetime.TimeZone

/**
 * Formats epoch milliseconds in [timeZone].
 */
interface TimeFormat {
  /**
   * Both methods render in this zone, not the device's current one.
   */
  val timeZone: TimeZone

  /** The time of day, as hour and minute. */
  fun clock(epochMs: Long): String

  /** The day and month, without the year. */
  fun dayMonth(epochMs: Long): String
}
