/*
 * Keeps a local copy of calendar events, keyed by account uid, calendar remote id and remote id. A
 * calendar's stored range can be emptied with clearWindow and refilled through insert.
 * removeCalendar, removeAccount and pruneBefore delete rows by calendar, by account or by age.
 * between reads a time range joined to the calendar and account of each event, and re-runs when
 * any of those three tables changes. The writes here notify only calendar_event; none of them
 * names sync_change.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

public class CalendarEventQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /**
   * Events overlapping [from, to), with their calendar and account; an event whose calendar or
   * account is gone is left out.
   */
  public fun between(from: Long, to: Long): Query<Between> = select("CalendarEvent.sq:between",
      arrayOf("calendar_event", "account_calendar", "account"), """
      |SELECT e.account_uid, e.calendar_remote_id, e.remote_id, e.series_id, e.ical_uid, e.title,
      |    e.starts_at, e.ends_at, e.all_day, e.time_zone, e.location, e.description, e.meeting_url,
      |    e.meeting_app, e.organizer, e.attendees, e.my_response, e.web_link, e.updated_at,
      |    c.name, c.color, a.provider
      |FROM calendar_event e
      |JOIN account_calendar c ON c.account_uid = e.account_uid AND c.remote_id = e.calendar_remote_id
      |JOIN account a ON a.uid = e.account_uid
      |WHERE e.ends_at > ? AND e.starts_at < ?
      |ORDER BY e.starts_at, e.ends_at, e.title, e.account_uid, e.calendar_remote_id, e.remote_id
      """.trimMargin(), 2, {
    // The overlap test is strict at both ends. For the range 09:00 to 10:00, an event from 08:00
    // to 09:00 is left out because its end is not after 09:00. An event from 09:30 to 11:00 is
    // included. An event starting exactly at 10:00 is also left out.
    bindLong(0, from)
    bindLong(1, to)
  }) { cursor ->
    Between(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!,
      cursor.getString(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)!!,
      cursor.getString(17),
      cursor.getLong(18),
      cursor.getString(19)!!,
      cursor.getString(20),
      cursor.getString(21)!!
    )
  }

  /**
   * There is no join here, so rows whose calendar or account row is gone are still counted. This
   * query listens to calendar_event only.
   */
  public fun countFor(account_uid: String): ExecutableQuery<Long> = select(
      "CalendarEvent.sq:countFor", arrayOf("calendar_event"),
      "SELECT count(*) FROM calendar_event WHERE account_uid = ?", 1,
      { bindString(0, account_uid) }) { cursor -> cursor.getLong(0)!! }

  /** A row with the same account, calendar and remote id is replaced. */
  public fun insert(
    account_uid: String,
    calendar_remote_id: String,
    remote_id: String,
    series_id: String?,
    ical_uid: String?,
    title: String,
    starts_at: Long,
    ends_at: Long,
    all_day: Long,
    time_zone: String?,
    location: String?,
    description: String?,
    meeting_url: String?,
    meeting_app: String?,
    organizer: String?,
    attendees: String,
    my_response: String,
    web_link: String?,
    updated_at: Long?,
  ): QueryResult<Long> = write(TABLES, """
      |INSERT OR REPLACE INTO calendar_event(account_uid, calendar_remote_id, remote_id, series_id,
      |    ical_uid, title, starts_at, ends_at, all_day, time_zone, location, description, meeting_url,
      |    meeting_app, organizer, attendees, my_response, web_link, updated_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 19) {
    // series_id, ical_uid and the other nullable text columns bind NULL when absent, and
    // updated_at binds NULL the same way. all_day is stored as a Long. attendees and my_response
    // are always bound as strings.
    bindString(0, account_uid)
    bindString(1, calendar_remote_id)
    bindString(2, remote_id)
    bindString(3, series_id)
    bindString(4, ical_uid)
    bindString(5, title)
    bindLong(6, starts_at)
    bindLong(7, ends_at)
    bindLong(8, all_day)
    bindString(9, time_zone)
    bindString(10, location)
    bindString(11, description)
    bindString(12, meeting_url)
    bindString(13, meeting_app)
    bindString(14, organizer)
    bindString(15, attendees)
    bindString(16, my_response)
    bindString(17, web_link)
    bindLong(18, updated_at)
  }

  /** Deletes one calendar's events that overlap [from, to). */
  public fun clearWindow(
    account_uid: String,
    calendar_remote_id: String,
    to: Long,
    from: Long,
  ): QueryResult<Long> = write(TABLES, """
      |DELETE FROM calendar_event
      |WHERE account_uid = ? AND calendar_remote_id = ? AND starts_at < ? AND ends_at > ?
      """.trimMargin(), 4) {
    // The bounds are passed as to and then from because the WHERE clause tests starts_at < to
    // first. With the same bounds, this deletes exactly the rows that between would return for
    // this calendar, including an event that only partly overlaps the range, such as one from
    // 09:30 to 11:00 when clearing 09:00 to 10:00.
    bindString(0, account_uid)
    bindString(1, calendar_remote_id)
    bindLong(2, to)
    bindLong(3, from)
  }

  /**
   * This deletes every event of the calendar whatever its time. between already hides these rows
   * once the account_calendar row is gone; this removes them from the table.
   */
  public fun removeCalendar(account_uid: String, calendar_remote_id: String): QueryResult<Long> =
      write(TABLES, "DELETE FROM calendar_event WHERE account_uid = ? AND calendar_remote_id = ?", 2) {
    bindString(0, account_uid)
    bindString(1, calendar_remote_id)
  }

  /**
   * This deletes events across all calendars of the account, with no time limit.
   */
  public fun removeAccount(account_uid: String): QueryResult<Long> = write(TABLES,
      "DELETE FROM calendar_event WHERE account_uid = ?", 1) {
    bindString(0, account_uid)
  }

  /** Deletes the events that ended before [before]. */
  public fun pruneBefore(before: Long): QueryResult<Long> = write(TABLES,
      "DELETE FROM calendar_event WHERE ends_at < ?", 1) {
    // The test is strict, so an event ending exactly at before is kept, as is any event that runs
    // past before.
    bindLong(0, before)
  }

  private companion object {
    /**
     * between also watches account_calendar and account, which no write in this class names.
     */
    private val TABLES = arrayOf("calendar_event")
  }
}
