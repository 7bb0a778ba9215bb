package com.dralevo.aparte.core.calendar

private class CalendarSyncRequestReceiver(
    private val owner: CalendarSync,
) {

    /**
     * Suspends until owner.requests yields a value, then returns that value unchanged.
     */
    suspend operator fun invoke(): Boolean =
        owner.requests.receive()
}
