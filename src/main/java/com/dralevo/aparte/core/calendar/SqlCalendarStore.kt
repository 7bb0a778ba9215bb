/*
 * Caches calendar events in SQLite and publishes them as a live agenda. The writers (replace,
 * keepCalendars, prune, removeAccount, count) run on the injected dispatcher. observe re-reads the
 * between query whenever the database notifies a change and folds those rows through merge.
 * Attendees are stored as JSON text: encoded on write and decoded leniently on read with the
 * shared Json instance.
 */
package com.dralevo.aparte.core.calendar

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.accounts.AccountProvider
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.Between
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * The upcoming-event cache, backed by the local SQLite database.
 *
 * [replace] clears the synced window for a calendar before writing its fresh slice, so an event
 * that moved or was cancelled doesn't linger; and the read merges events sharing an iCalUID and
 * start time across accounts into one row carrying every source.
 */
class SqlCalendarStore(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : CalendarStore {

    private val db = AparteDatabase(driver)
    /**
     * Queries come from the same database that opens the transactions, so the clear and the
     * inserts in replace commit or roll back together.
     */
    private val queries = db.calendarEventQueries
    private val attendees = ListSerializer(Attendee.serializer())
    /**
     * Unknown keys are ignored so stored attendee JSON carrying extra fields still decodes.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun replace(
        accountUid: String,
        calendarId: String,
        fromMs: Long,
        toMs: Long,
        events: List<CalendarEvent>,
    ) = withContext(dispatcher) {
        db.transaction {
            // Clearing the calendar's window then writing the slice replaces it wholesale
            // (events that moved or were cancelled don't linger) without touching another
            // calendar's rows.
            queries.clearWindow(accountUid, calendarId, toMs, fromMs)
            // Only the first event for each remoteId is written, so a slice listing "a" twice
            // yields one row.
            events.distinctBy { it.remoteId }.forEach { e ->
                queries.insert(
                    account_uid = accountUid,
                    calendar_remote_id = calendarId,
                    remote_id = e.remoteId,
                    ical_uid = e.icalUid,
                    title = e.title.take(MAX_TITLE),
                    starts_at = e.startsAt,
                    ends_at = e.endsAt,
                    all_day = if (e.allDay) 1L else 0L,
                    time_zone = e.timeZone,
                    location = e.location?.take(MAX_TITLE),
                    description = EventText.clip(e.description),
                    meeting_url = e.meetingUrl,
                    meeting_app = e.meetingApp?.id,
                    organizer = e.organizer,
                    attendees = json.encodeToString(attendees, e.attendees.take(MAX_ATTENDEES)),
                    my_response = e.myResponse.id,
                    web_link = e.webLink,
                    updated_at = e.updatedAt,
                    series_id = e.seriesId,
                )
            }
        }
    }

    /**
     * Removes only calendars that are in known but missing from calendarIds. For example, known
     * {a,b,c} with calendarIds {a,c} removes b. Ids in calendarIds that are not in known are
     * ignored.
     */
    override suspend fun keepCalendars(accountUid: String, calendarIds: Set<String>, known: Set<String>) =
        withContext(dispatcher) {
            // One transaction, so every removal in this call lands together or not at all.
            db.transaction {
                (known - calendarIds).forEach { gone -> queries.removeCalendar(accountUid, gone) }
            }
        }

    override suspend fun prune(beforeMs: Long) {
        withContext(dispatcher) {
            queries.pruneBefore(beforeMs)
        }
    }

    override suspend fun removeAccount(accountUid: String) {
        withContext(dispatcher) {
            queries.removeAccount(accountUid)
        }
    }

    /**
     * executeAsOne expects the count query to return exactly one row.
     */
    override suspend fun count(accountUid: String): Long = withContext(dispatcher) {
        queries.countFor(accountUid).executeAsOne()
    }

    /**
     * The flow emits again on each relevant database change, and every emission is mapped to a
     * list on the dispatcher and then merged.
     */
    override fun observe(fromMs: Long, toMs: Long): Flow<List<AgendaEvent>> =
        queries.between(fromMs, toMs).asFlow().mapToList(dispatcher).map(::merge)

    /** Merge same-meeting rows across accounts into one [AgendaEvent] with all their [EventSource]s. */
    internal fun merge(rows: List<Between>): List<AgendaEvent> {
        val byKey = LinkedHashMap<String, AgendaEvent>()
        for (row in rows) {
            // Rows whose provider value AccountProvider.of doesn't recognise are skipped entirely,
            // source and event alike.
            val provider = AccountProvider.of(row.provider) ?: continue
            val source = EventSource(row.account_uid, provider, row.calendar_remote_id, row.calendar_name, row.calendar_color)
            // With an iCalUID the key looks like "abc@1700000000000", so copies of the same
            // meeting in two accounts collide and merge. Without one, the
            // account/calendar/remote-id key keeps the row on its own.
            val key = row.ical_uid?.let { "$it@${row.starts_at}" } ?: "${row.account_uid}/${row.calendar_remote_id}/${row.remote_id}"
            // The first row for a key supplies the event fields, and later rows only add their
            // source. LinkedHashMap keeps the order in which keys first appear, so the output
            // follows the query's row order.
            byKey[key] = byKey[key]?.let { it.copy(sources = it.sources + source) }
                ?: AgendaEvent(toEvent(row), listOf(source))
        }
        return byKey.values.toList()
    }

    private fun toEvent(row: Between) = CalendarEvent(
        remoteId = row.remote_id,
        title = row.title,
        startsAt = row.starts_at,
        endsAt = row.ends_at,
        allDay = row.all_day != 0L,
        seriesId = row.series_id,
        icalUid = row.ical_uid,
        timeZone = row.time_zone,
        location = row.location,
        description = row.description,
        meetingUrl = row.meeting_url,
        meetingApp = MeetingApp.of(row.meeting_app),
        organizer = row.organizer,
        attendees = runCatching { json.decodeFromString(attendees, row.attendees) }.getOrDefault(emptyList()),
        myResponse = Response.of(row.my_response),
        webLink = row.web_link,
        updatedAt = row.updated_at,
    )

    companion object {
        // The same 500-character cap applies to both title and location.
        private const val MAX_TITLE = 500
        private const val MAX_ATTENDEES = 50
    }
}
