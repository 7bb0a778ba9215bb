package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.calendar.MeetingApp
import com.dralevo.aparte.core.calendar.Response

/** A calendar event. */
data class FakeEvent(
    val id: String,
    val account: String,
    val calendar: String,
    val title: Bi,
    val start: FakeTime.At,
    val minutes: Int,
    val app: MeetingApp? = null,
    val attendees: List<FakeAttendee> = emptyList(),
    val response: Response = Response.ACCEPTED,
    val allDay: Boolean = false,
    /** Event id this one belongs to. */
    val series: String? = null,
    val location: Bi? = null,
    val description: Bi? = null,
)
