/*
 * Reads the calendar list and events from Google Calendar v3 and turns the JSON into
 * RemoteCalendar and CalendarEvent values. Both public methods go through pages, which repeats a
 * GET through CalendarHttp with a field mask and extra query parameters and follows page tokens up
 * to a fixed limit. Each event item is parsed by event, which skips cancelled or malformed entries
 * and resolves times, attendees, meeting link and the user's own response. Apart from the HTTP
 * helper and the zone supplier, nothing is kept between calls.
 */
package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.defaultAccountsEngine
import com.dralevo.aparte.core.audit.AuditLog
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonObject

/**
 * [CalendarSource] over Google Calendar v3. The access token is passed in on every call.
 *
 * All-day events come back with a `date` rather than a `dateTime`; those dates are
 * resolved in the time zone supplied by [zone].
 */
class GoogleCalendarSource(
    engine: HttpClientEngine = defaultAccountsEngine(),
    audit: AuditLog = AuditLog.Off,
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) : CalendarSource {

    // One helper serves every request, and the token is passed in per call, so no credential is
    // stored here.
    private val http = CalendarHttp(engine, audit, "calendar_google")

    // Items without an id are dropped. The display name falls back from summaryOverride to summary
    // to the id itself.
    override suspend fun calendars(token: String): List<RemoteCalendar> =
        pages(token, { "$BASE/users/me/calendarList" }, CALENDAR_FIELDS).flatMap { page ->
            page.list("items").mapNotNull { item ->
                val id = item.text("id") ?: return@mapNotNull null
                RemoteCalendar(
                    remoteId = id,
                    name = item.text("summaryOverride") ?: item.text("summary") ?: id,
                    color = item.text("backgroundColor"),
                    primary = item.flag("primary"),
                    accessRole = item.text("accessRole"),
                )
            }
        }

    override suspend fun events(
        token: String,
        calendarId: String,
        fromMs: Long,
        toMs: Long,
    ): List<CalendarEvent> {
        // These are sent on every page request. With at most 250 results per page and 20 pages,
        // one call returns up to 5,000 events in the timeMin to timeMax window.
        val extra = listOf(
            "singleEvents" to "true", // expand recurring events into single instances
            "orderBy" to "startTime",
            "showDeleted" to "false",
            "maxAttendees" to "50", // caps the attendee list returned per event
            "maxResults" to "250",
            "timeMin" to EventTimes.iso(fromMs),
            "timeMax" to EventTimes.iso(toMs),
        )
        return pages(
            token = token,
            url = {
                URLBuilder(BASE).apply {
                    // Adding the id as a path segment lets URLBuilder percent-encode it, so
                    // characters such as / or # stay inside the one segment.
                    appendPathSegments("calendars", calendarId, "events")
                }.buildString()
            },
            fields = EVENT_FIELDS,
            extra = extra,
        ).flatMap { page -> page.list("items").mapNotNull { event(it) } }
    }

    // Follows `nextPageToken` until none is returned, fetching at most MAX_PAGES pages.
    private suspend fun pages(
        token: String,
        url: () -> String,
        fields: String,
        extra: List<Pair<String, String>> = emptyList(),
    ): List<JsonObject> {
        val pages = mutableListOf<JsonObject>()
        var next: String? = null
        // The first request goes out without a pageToken, and later ones carry the token from the
        // previous page. The URL is rebuilt from the lambda each time, so parameters never pile up
        // across pages.
        do {
            val page = http.get(
                url = URLBuilder(url()).apply {
                    parameters.append("fields", fields)
                    extra.forEach { (key, value) -> parameters.append(key, value) }
                    next?.let { parameters.append("pageToken", it) }
                }.buildString(),
                token = token,
            )
            pages.add(page)
            next = page.text("nextPageToken")
        } while (next != null && pages.size < MAX_PAGES)
        return pages
    }

    private fun event(item: JsonObject): CalendarEvent? {
        // Cancelled instances are skipped, as are items missing an id, start or end.
        if (item.text("status") == "cancelled") return null
        val id = item.text("id") ?: return null
        val start = item.obj("start") ?: return null
        val end = item.obj("end") ?: return null
        // An event counts as all-day when its start has a date. Both ends are then read as dates
        // in the supplied zone.
        val allDay = start.text("date") != null

        val zone = zone()
        val startsAt = (if (allDay) EventTimes.day(item = start.text("date"), zone = zone)
        else EventTimes.instant(start.text("dateTime"))) ?: return null
        // A missing, unparsable or earlier end becomes startsAt, so endsAt is never before
        // startsAt.
        val endsAt = (if (allDay) EventTimes.day(item = end.text("date"), zone = zone)
        else EventTimes.instant(end.text("dateTime")))?.coerceAtLeast(startsAt) ?: startsAt

        val attendees = item.list("attendees").map { attendee ->
            Attendee(
                name = attendee.text("displayName"),
                email = attendee.text("email"),
                response = response(attendee.text("responseStatus")).id,
                self = attendee.flag("self"),
            )
        }
        val organizer = item.obj("organizer")
        val description = EventText.plain(item.text("description"))
        val location = item.text("location")
        // The meeting link prefers hangoutLink, then the first video entry point, then any link
        // EventText finds in the location or description.
        val meeting = item.text("hangoutLink")
            ?: item.obj("conferenceData")
                ?.list("entryPoints")
                ?.firstOrNull { it.text("entryPointType") == "video" }
                ?.text("uri")
            ?: EventText.meetingLink(location, description)
        // The user's response comes from the attendee marked self. If there is none, an organizer
        // marked self gives ORGANIZER, and otherwise the result is NONE.
        val myResponse = attendees.firstOrNull { it.self }
            ?.let { Response.of(it.response) }
            ?: if (organizer?.flag("self") == true) Response.ORGANIZER else Response.NONE

        return CalendarEvent(
            remoteId = id,
            title = item.text("summary") ?: "",
            startsAt = startsAt,
            endsAt = endsAt,
            allDay = allDay,
            seriesId = item.text("recurringEventId"),
            icalUid = item.text("iCalUID"),
            timeZone = start.text("timeZone"),
            location = location,
            description = description,
            meetingUrl = meeting,
            meetingApp = EventText.app(meeting),
            organizer = organizer?.let { it.text("displayName") ?: it.text("email") },
            attendees = attendees,
            myResponse = myResponse,
            webLink = item.text("htmlLink"),
            updatedAt = EventTimes.instant(item.text("updated")),
        )
    }

    // Any other status, including null, maps to NONE.
    private fun response(status: String?): Response = when (status) {
        "accepted" -> Response.ACCEPTED
        "needsAction" -> Response.NEEDS_ACTION
        "tentative" -> Response.TENTATIVE
        "declined" -> Response.DECLINED
        else -> Response.NONE
    }

    companion object {
        private const val BASE = "https://www.googleapis.com/calendar/v3"
        private const val MAX_PAGES = 20

        private const val CALENDAR_FIELDS =
            "items(id,summary,summaryOverride,backgroundColor,primary,accessRole),nextPageToken"

        /**
         * The field mask limits responses to the fields event reads. A field read there but not
         * listed here always arrives absent.
         */
        private const val EVENT_FIELDS = "items(" +
            "id,status,htmlLink,summary,description,location,start,end," +
            "recurringEventId,iCalUID,updated," +
            "attendees(email,displayName,responseStatus,self)," +
            "organizer(email,displayName,self)," +
            "hangoutLink," +
            "conferenceData(entryPoints(entryPointType,uri))" +
            "),nextPageToken"
    }
}
