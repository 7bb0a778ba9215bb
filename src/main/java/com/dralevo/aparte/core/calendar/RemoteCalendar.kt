package com.dralevo.aparte.core.calendar

/** A calendar list entry. */
data class RemoteCalendar(
    val remoteId: String,
    val name: String,
    val color: String? = null,
    val primary: Boolean = false,
    /** Access role of the calendar; null when not known. */
    val accessRole: String? = null,
)
