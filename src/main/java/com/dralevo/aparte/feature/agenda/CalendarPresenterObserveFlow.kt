package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * The mapped [Flow] behind [CalendarPresenter]'s observe: every value pushed by
 * [upstream] is turned into a [ReadWindow] for the downstream collector.
 */
class CalendarPresenterObserveFlow(
    private val upstream: Flow<Any?>,
    private val presenter: CalendarPresenter,
) : Flow<ReadWindow> {
    override suspend fun collect(collector: FlowCollector<ReadWindow>) {
        // Each collect subscribes to upstream afresh with a new MappingCollector, so every
        // collector gets its own mapping through the same presenter.
        upstream.collect(MappingCollector(collector, presenter))
    }
}
