package com.dralevo.aparte.feature.meeting

/**
 * The expanded meeting detail header: the meeting title, with the
 * date · time · duration detail beneath it.
 */
data class MeetingHeader(
    val title: String,
    val detail: String,
)
