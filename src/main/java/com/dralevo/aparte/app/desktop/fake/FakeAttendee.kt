package com.dralevo.aparte.app.desktop.fake

import com.dralevo.aparte.core.calendar.Response

/**
 * Omitted fields default to an ACCEPTED response with organizer false.
 */
data class FakeAttendee(
    val name: Bi,
    val email: String,
    val response: Response = Response.ACCEPTED,
    val organizer: Boolean = false,
)
