/*
 * Holds one calendar event in read-only properties; only the id, title, start and end must be
 * given, and every other field defaults to null, false, an empty list or Response.NONE.
 */
package com.dralevo.aparte.core.calendar

/**
 * Data-class equality covers every field, so two instances sharing a remoteId but differing in
 * updatedAt compare unequal.
 */
data class CalendarEvent(
    val remoteId: String,
    val title: String,
    val startsAt: Long,
    val endsAt: Long,
    val allDay: Boolean = false,
    val seriesId: String? = null,
    val icalUid: String? = null,
    val timeZone: String? = null,
    val location: String? = null,
    val description: String? = null,

    val meetingUrl: String? = null,
    val meetingApp: MeetingApp? = null,

    val organizer: String? = null,
    val attendees: List<Attendee> = emptyList(),
    val myResponse: Response = Response.NONE,
    val webLink: String? = null,
    val updatedAt: Long? = null,
)
