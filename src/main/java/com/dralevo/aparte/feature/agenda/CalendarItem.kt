package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import com.dralevo.aparte.core.calendar.EventSource

/** An agenda event together with the sources it came from. */
data class CalendarItem(
    val event: AgendaEvent,
    val sources: List<EventSource>,
    val conflict: Boolean = false,
) {
    val key: String get() = event.key
    val start: Long get() = event.event.startsAt
    val end: Long get() = event.event.endsAt
    val allDay: Boolean get() = event.event.allDay
    val declined: Boolean get() = event.declined

    /** Distinct account ids of the sources. */
    val accounts: List<String> get() = sources.map { it.accountUid }.distinct()

    /** All-day items and items lasting a day or longer read as banners. */
    val banner: Boolean get() = allDay || end - start >= DAY_MS

    /** Zero-length items still count as covering their start instant. */
    fun overlaps(from: Long, to: Long): Boolean {
        // Half-open test: an end at or before start becomes start + 1, so an item starting at 5
        // overlaps [5, 6) but not [0, 5).
        val stop = if (end > start) end else start + 1
        return start < to && stop > from
    }

    private companion object {
        /**
         * Fixed 24 hours in milliseconds, so an item exactly 24 hours long already reads as a
         * banner.
         */
        const val DAY_MS = 86_400_000L
    }
}
