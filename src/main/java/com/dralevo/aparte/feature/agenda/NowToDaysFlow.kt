package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Cold [Flow] that maps each clock tick to its current-day window. */
internal class NowToDaysFlow(
    private val source: Flow<Long>,
    private val presenter: AgendaPresenter,
) : Flow<AgendaDays> {
    /**
     * Each collect call starts a new collection of source; nothing is cached or shared between
     * collectors.
     */
    override suspend fun collect(collector: FlowCollector<AgendaDays>) {
        source.collect(NowToDaysCollector(collector, presenter))
    }
}
