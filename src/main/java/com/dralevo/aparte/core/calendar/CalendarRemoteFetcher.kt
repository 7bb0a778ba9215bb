package com.dralevo.aparte.core.calendar

// Lists the remote calendars visible to one access token.
private class CalendarRemoteFetcher(
    private val source: CalendarSource,
) {

    /**
     * The token is passed straight to the source, and nothing is cached between calls.
     */
    suspend operator fun invoke(accessToken: String): List<RemoteCalendar> =
        source.calendars(accessToken)
}
