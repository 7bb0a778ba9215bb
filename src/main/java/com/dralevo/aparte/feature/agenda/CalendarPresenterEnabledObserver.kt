package com.dralevo.aparte.feature.agenda

import kotlinx.coroutines.flow.Flow

/**
 * Enabled observation. [CalendarPresenterEnabledCollector] resets the
 * presenter's local state on the way to off.
 */
internal class CalendarPresenterEnabledObserver(
    private val enabled: Flow<Boolean>,
    private val presenter: CalendarPresenter,
) {
    /**
     * Suspends until the enabled flow completes or the caller is cancelled.
     */
    suspend fun observe() {
        enabled.collect(
            CalendarPresenterEnabledCollector(presenter),
        )
    }
}
