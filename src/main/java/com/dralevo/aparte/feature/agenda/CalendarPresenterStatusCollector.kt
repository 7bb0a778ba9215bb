package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.CalendarSyncStatus
import kotlinx.coroutines.flow.FlowCollector

/**
 * Status collect target. Stores each sync status and republishes.
 */
internal class CalendarPresenterStatusCollector(
    private val presenter: CalendarPresenter,
) : FlowCollector<CalendarSyncStatus> {
    override suspend fun emit(value: CalendarSyncStatus) {
        presenter.data = presenter.data.copy(syncStatus = value)
        // Republishes on every emit, including a status equal to the previous one.
        presenter.publish()
    }
}
