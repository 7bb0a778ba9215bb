package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.datetime.TimeZone

/**
 * Now-source observation. Maps each tick to its read window;
 * [CalendarPresenterObserveFlatMapLatest] then follows the store for that
 * window. [presenter.zone] is re-read on every mapped emit.
 */
internal class CalendarPresenterObserveMapCollector<T>(
    private val downstream: FlowCollector<ReadWindow>,
    private val presenter: CalendarPresenter,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Casts throw ClassCastException unless the tick is a Number and zone() returns a
        // TimeZone; toLong truncates fractional ticks.
        val window = CalendarModel.window((value as Number).toLong(), presenter.zone() as TimeZone)
        downstream.emit(window)
    }
}
