package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.calendar.MeetingApp
import com.dralevo.aparte.core.calendar.Response

/** A calendar event. */
data class FakeEvent(
    val id: String,
    val accountId: String,
    val calendarId: String,
    val title: Bi,
    val at: FakeTime.At,
    val minutes: Int,
    val app: MeetingApp? = null,
    val attendees: List<FakeAttendee> = emptyList(),
    val response: Response = Response.ACCEPTED,
    val allDay: Boolean = false,
    /** The series this recurring event belongs to. */
    val recurrence: String? = null,
    val location: Bi? = null,
    val description: Bi? = null,
)
