package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.FlowCollector

/** Emits the [AgendaDays] derived from each clock tick. */
internal class NowToDaysCollector(
    private val collector: FlowCollector<AgendaDays>,
    private val presenter: AgendaPresenter,
) : FlowCollector<Long> {
    /**
     * The zone is read again on every tick, so a zone change takes effect on the next tick.
     */
    override suspend fun emit(value: Long) {
        collector.emit(Agenda.days(value, presenter.zone()))
    }
}
