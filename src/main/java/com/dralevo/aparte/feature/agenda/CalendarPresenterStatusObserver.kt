package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.calendar.CalendarSyncStatus
import kotlinx.coroutines.flow.Flow

/**
 * Status observation. [CalendarPresenterStatusCollector] caches the status
 * for `publish()`.
 */
internal class CalendarPresenterStatusObserver(
    private val status: Flow<CalendarSyncStatus>,
    private val presenter: CalendarPresenter,
) {
    /**
     * Suspends until the status flow completes or the caller is cancelled.
     */
    suspend fun observe() {
        status.collect(
            CalendarPresenterStatusCollector(presenter),
        )
    }
}
