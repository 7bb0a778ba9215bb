package com.dralevo.aparte.feature.agenda

import kotlinx.datetime.LocalDate

/** The span of days shown for a view, anchored at a date. */
data class CalendarPeriod(
    val view: CalendarView,
    val anchor: LocalDate,
    val days: List<CalendarDay>,
) {
    /**
     * Both throw on an empty days list, so a period needs at least one day.
     */
    val startMs: Long get() = days.first().startMs
    val endMs: Long get() = days.last().endMs
    /** The days split into rows of seven. */
    val weeks: List<List<CalendarDay>> get() = days.chunked(7)
}
