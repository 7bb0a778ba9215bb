package com.dralevo.aparte.feature.agenda

import com.dralevo.aparte.core.accounts.AccountRepository

/**
 * Published-calendars observation. [CalendarPresenterCalendarsCollector]
 * stores each calendar list, and each emit republishes.
 */
internal class CalendarPresenterCalendarsObserver(
    private val accounts: AccountRepository,
    private val presenter: CalendarPresenter,
) {
    /**
     * Suspends until the calendars flow completes or the caller is cancelled; each list replaces
     * the previous.
     */
    suspend fun observe() {
        accounts.observeCalendars().collect(
            CalendarPresenterCalendarsCollector(presenter),
        )
    }
}
