package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import com.dralevo.aparte.core.calendar.EventSource

/**
 * Show/hide state of one collection, keyed `accountUid/calendarRemoteId`.
 *
 * The setting records the calendars that are switched off, stored as a newline-separated set;
 * encoding an empty set returns null.
 */
object CalendarVisibility {

  const val HIDDEN = "calendar.hidden"

  /** The visibility key of one collection. */
  fun id(
    accountUid: String,
    calendarRemoteId: String,
  ): String = "$accountUid/$calendarRemoteId"

  /**
   * Null gives an empty set. Blank lines are dropped and repeats collapse, so "a/1\n\na/1" parses
   * to one key.
   */
  fun parse(value: String?): Set<String> = value?.split('\n')?.filter(String::isNotBlank)?.toSet() ?: emptySet()

  /**
   * Sorting makes a given set always encode to the same text. An empty set gives null, not an
   * empty string.
   */
  fun encode(hidden: Set<String>): String? = hidden.sorted().joinToString("\n").ifEmpty { null }

  /**
   * The event's sources with hidden calendars filtered out, and — when [only] names an account —
   * only that account's part of it. A null [only] keeps the sources of every account.
   */
  fun visible(
    event: AgendaEvent,
    hidden: Set<String>,
    only: String? = null,
  ): List<EventSource> =
    event.sources.filter { source ->
      id(source.accountUid, source.calendarRemoteId) !in hidden &&
        (only == null || source.accountUid == only)
    }
}
