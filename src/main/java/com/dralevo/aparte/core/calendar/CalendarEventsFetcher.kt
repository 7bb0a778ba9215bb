package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.AccountCalendar

// Fetches one calendar's events within the given window.
private class CalendarEventsFetcher(
    private val source: CalendarSource,
    private val calendar: AccountCalendar,
    private val window: CalendarWindow,
) {

    /**
     * The remote id is used, and both window bounds are passed through unchanged in milliseconds.
     */
    suspend operator fun invoke(accessToken: String): List<CalendarEvent> =
        source.events(accessToken, calendar.remoteId, window.fromMs, window.toMs)
}
