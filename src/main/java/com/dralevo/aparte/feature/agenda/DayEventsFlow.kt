package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold [Flow] that re-tags each events snapshot with the parent [days] window. */
internal class DayEventsFlow(
    private val source: Flow<List<AgendaEvent>>,
    private val days: AgendaDays,
) : Flow<Pair<AgendaDays, List<AgendaEvent>>> {
    override suspend fun collect(collector: FlowCollector<Pair<AgendaDays, List<AgendaEvent>>>) {
        // A fresh collector wraps each downstream collector; no state carries over, so collecting
        // again re-collects source from the start.
        source.collect(DayEventsCollector(collector, days))
    }
}
