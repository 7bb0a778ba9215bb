package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class CalendarPresenterObserveFlatMapLatest(
    private val presenter: CalendarPresenter,
) {
    suspend fun transform(collector: FlowCollector<List<AgendaEvent>>, it: ReadWindow) {
            // Forwards every store emit for this window; returns only when the store flow
            // completes.
            collector.emitAll(presenter.store.observe(it.startMs, it.endMs))
        }
}
