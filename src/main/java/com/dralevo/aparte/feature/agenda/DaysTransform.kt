package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.AgendaEvent
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

/**
 * `flatMapLatest` body. For the current day pair, emits the events in that window,
 * each snapshot tagged with the day pair.
 */
internal class DaysTransform(private val presenter: AgendaPresenter) {
    /**
     * emitAll keeps collecting the store flow until it ends or this collection is cancelled; every
     * snapshot carries this days.
     */
    suspend fun FlowCollector<Pair<AgendaDays, List<AgendaEvent>>>.invoke(days: AgendaDays) {
        emitAll(
            DayEventsFlow(
                presenter.store.observe(days.todayStart, days.tomorrowStart),
                days,
            ),
        )
    }
}
