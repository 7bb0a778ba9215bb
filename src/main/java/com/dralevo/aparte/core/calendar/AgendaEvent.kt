package com.dralevo.aparte.core.calendar

/**
 * One event as shown in the agenda. `sources` holds the calendars this
 * event comes from; the first one is used to build the [key].
 */
data class AgendaEvent(
    val event: CalendarEvent,
    val sources: List<EventSource>,
) {
    /**
     * Throws NoSuchElementException if sources is empty; only the first source identifies the
     * event.
     */
    val key get() = "${sources.first().accountUid}/${sources.first().calendarRemoteId}/${event.remoteId}"
    val declined get() = event.myResponse == Response.DECLINED
}
