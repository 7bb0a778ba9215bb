/*
 * Holds one calendar event as an immutable record, with equality and copies that cover every
 * field.
 */
package com.dralevo.aparte.core.storage.db

/**
 * The all_day flag is a Long rather than a Boolean, and attendees and my_response can never be
 * null.
 */
data class Calendar_event (
    val account_uid: String,
    val calendar_remote_id: String,
    val remote_id: String,
    val series_id: String?,
    val ical_uid: String?,
    val title: String,
    val starts_at: Long,
    val ends_at: Long,
    val all_day: Long,
    val time_zone: String?,
    val location: String?,
    val description: String?,
    val meeting_url: String?,
    val meeting_app: String?,
    val organizer: String?,
    val attendees: String,
    val my_response: String,
    val web_link: String?,
    val updated_at: Long?,
)
