package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountCalendar
import kotlinx.coroutines.flow.FlowCollector

/** Published-calendars collect target. */
internal class CalendarPresenterCalendarsCollector(
    private val presenter: CalendarPresenter,
) : FlowCollector<List<AccountCalendar>> {
    override suspend fun emit(value: List<AccountCalendar>) {
        // Controls are never touched here; the list is stored before publish reads it.
        presenter.data = presenter.data.copy(calendars = value)
        presenter.publish()
    }
}
