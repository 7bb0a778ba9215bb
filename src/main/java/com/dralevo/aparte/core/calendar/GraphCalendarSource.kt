package com.dralevo.aparte.core.calendar

import com.dralevo.aparte.core.accounts.defaultAccountsEngine
import com.dralevo.aparte.core.audit.AuditLog
import io.ktor.client.engine.HttpClientEngine
import io.ktor.http.URLBuilder
import io.ktor.http.appendPathSegments
import kotlinx.datetime.TimeZone
import kotlinx.serialization.json.JsonObject

/**
 * Reads calendars and events from Microsoft Graph.
 *
 * Events come from the `calendarView` endpoint for the requested window, and
 * every request carries a `Prefer` header asking for UTC times and plain-text
 * bodies.
 *
 * @param zone the time zone an all-day event's days are anchored to.
 */
internal class GraphCalendarSource(
    engine: HttpClientEngine = defaultAccountsEngine(),
    audit: AuditLog = AuditLog.Off,
    private val zone: () -> TimeZone = { TimeZone.currentSystemDefault() },
) : CalendarSource {
    private val http = CalendarHttp(engine, audit, "calendar_microsoft")

    override suspend fun calendars(token: String): List<RemoteCalendar> {
        val first = URLBuilder("$BASE/me/calendars").apply {
            // The dollar sign is escaped so Kotlin does not read $select as a string template.
            parameters.append("\$select", "id,name,hexColor,isDefaultCalendar,canEdit")
        }.buildString()

        return buildList {
            for (page in pages(token, first)) {
                for (item in page.list("value")) {
                    // Calendars without an id are skipped, and a missing name falls back to the
                    // id.
                    val id = item.text("id") ?: continue
                    add(
                        RemoteCalendar(
                            remoteId = id,
                            name = item.text("name") ?: id,
                            color = item.text("hexColor"),
                            primary = item.flag("isDefaultCalendar"),
                            accessRole = if (item.flag("canEdit")) "writer" else "reader",
                        ),
                    )
                }
            }
        }
    }

    override suspend fun events(
        token: String,
        calendarId: String,
        fromMs: Long,
        toMs: Long,
    ): List<CalendarEvent> {
        val first = URLBuilder(BASE).apply {
            // Passing the calendar id as a path segment percent-encodes it, so reserved characters
            // cannot split the path.
            appendPathSegments("me", "calendars", calendarId, "calendarView")
            parameters.append("startDateTime", EventTimes.iso(fromMs))
            parameters.append("endDateTime", EventTimes.iso(toMs))
            parameters.append("\$select", EVENT_FIELDS)
            parameters.append("\$top", "100")
        }.buildString()

        return buildList {
            for (page in pages(token, first)) {
                for (item in page.list("value")) add(item.event() ?: continue)
            }
        }
    }

    /** Every page of one Graph list, bounded so a runaway mailbox ends. */
    private suspend fun pages(token: String, first: String): List<JsonObject> {
        val out = mutableListOf<JsonObject>()
        var url: String? = first
        // Stops after MAX_PAGES requests even if Graph offers more, so at most 20 pages (2,000
        // events at $top 100) are read and the rest are dropped without error.
        while (url != null && out.size < MAX_PAGES) {
            val page = http.get(url, token, PREFER)
            out.add(page)
            // Pin the next page to the Graph origin before following it. The
            // bearer token rides every request, so a forged `nextLink` naming
            // another host would leak it to that host. Refuse rather than sign.
            url = page.text("@odata.nextLink")
                ?.takeIf { it.startsWith("$BASE/") }
        }
        return out
    }

    private fun JsonObject.event(): CalendarEvent? {
        // Cancelled events, and those without an id or start time, yield null and the caller skips
        // them.
        if (flag("isCancelled")) return null
        val id = text("id") ?: return null
        val allDay = flag("isAllDay")

        // The zone is read once per event so that start and end are anchored to the same zone.
        val zone = zone()
        // All-day times become days in that zone; timed ones are parsed as UTC, which the Prefer
        // header requests.
        val startsAt =
            obj("start")?.text("dateTime")
                ?.let { if (allDay) EventTimes.day(it, zone) else EventTimes.utc(it) }
                ?: return null
        // A missing end falls back to the start, and an end before the start is raised to it, so
        // endsAt is never before startsAt.
        val endsAt = (
            obj("end")?.text("dateTime")
                ?.let { if (allDay) EventTimes.day(it, zone) else EventTimes.utc(it) }
                ?: startsAt
        ).coerceAtLeast(startsAt)

        val attendeeList = list("attendees").map { a ->
            val address = a.obj("emailAddress")
            Attendee(address?.text("name"), address?.text("address"), a.obj("status")?.text("response").response().id)
        }
        val body = obj("body")
        // An HTML body is converted to plain text before clipping; any other body is clipped as
        // sent.
        val description = EventText.clip(
            if (body?.text("contentType") == "html") EventText.plain(body.text("content")) else body?.text("content"),
        )
        val location = obj("location")?.text("displayName")
        // Prefer the join URL Graph reports; otherwise look for a link in the location or description.
        val meetingLink = obj("onlineMeeting")?.text("joinUrl")
            ?: EventText.meetingLink(location, description)

        return CalendarEvent(
            remoteId = id,
            title = text("subject").orEmpty(),
            startsAt = startsAt,
            endsAt = endsAt,
            allDay = allDay,
            seriesId = text("seriesMasterId"),
            icalUid = text("iCalUId"),
            timeZone = text("originalStartTimeZone"),
            location = location,
            description = description,
            meetingUrl = meetingLink,
            meetingApp = EventText.app(meetingLink),
            organizer = obj("organizer")?.obj("emailAddress")?.let { it.text("name") ?: it.text("address") },
            attendees = attendeeList,
            myResponse = obj("responseStatus")?.text("response").response(),
            webLink = text("webLink"),
            updatedAt = EventTimes.instant(text("lastModifiedDateTime")),
        )
    }

    /** Graph's answer to "did I accept this", mapped onto the shared vocabulary. */
    private fun String?.response(): Response = when (this) {
        "accepted" -> Response.ACCEPTED
        "declined" -> Response.DECLINED
        "tentativelyAccepted" -> Response.TENTATIVE
        "notResponded" -> Response.NEEDS_ACTION
        "organizer" -> Response.ORGANIZER
        else -> Response.NONE
    }

    private companion object {
        const val BASE = "https://graph.microsoft.com/v1.0"
        const val MAX_PAGES = 20

        /** Asks Graph for times in UTC and plain-text bodies. */
        val PREFER = mapOf(
            "Prefer" to "outlook.timezone=\"UTC\", outlook.body-content-type=\"text\"",
        )

        /**
         * Graph returns only the selected fields, so anything event() reads must be listed here or
         * it arrives as null.
         */
        const val EVENT_FIELDS =
            "id,subject,start,end,isAllDay,isCancelled,location,body,attendees,organizer," +
                "onlineMeeting,webLink,seriesMasterId,iCalUId,responseStatus," +
                "originalStartTimeZone,lastModifiedDateTime"
    }
}
