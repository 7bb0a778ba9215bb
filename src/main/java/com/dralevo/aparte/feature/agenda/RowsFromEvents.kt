package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent

/** Maps (days, events, now) + visibility rule to a (rows, now) pair. */
internal object RowsFromEvents {
    fun rows(
        triple: Triple<AgendaDays, List<AgendaEvent>, Long>,
        hidden: Set<String>,
    ): Pair<List<AgendaRow>, Long> {
        val (days, events, now) = triple
        // Drop events that belong to no visible calendar before building rows.
        val visible = events.filterTo(ArrayList()) { CalendarVisibility.visible(it, hidden).isNotEmpty() }
        // The same now feeds row building and is returned alongside, so the rows and the timestamp
        // always match.
        return Agenda.rows(visible, now, days) to now
    }
}
