package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import kotlinx.coroutines.flow.FlowCollector

/** Re-tags each events snapshot with the parent [days] window. */
internal class DayEventsCollector(
    private val collector: FlowCollector<Pair<AgendaDays, List<AgendaEvent>>>,
    private val days: AgendaDays,
) : FlowCollector<List<AgendaEvent>> {
    override suspend fun emit(value: List<AgendaEvent>) {
        // days is fixed at construction, so every snapshot from this source, even an empty list,
        // gets the same window.
        collector.emit(days to value)
    }
}
