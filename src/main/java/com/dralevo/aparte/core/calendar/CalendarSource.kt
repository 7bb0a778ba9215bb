package com.dralevo.aparte.core.calendar

/** One calendar provider, behind the one interface the caller knows. */
interface CalendarSource {
    suspend fun calendars(token: String): List<RemoteCalendar>

    /** The events of one calendar between [fromMs] and [toMs]; [calendarId] is the provider's own identity for it. */
    suspend fun events(token: String, calendarId: String, fromMs: Long, toMs: Long): List<CalendarEvent>
}
