/*
 * Wraps the SQL statements for the meeting table behind typed Kotlin calls that all share one
 * SqlDriver. Read methods return Query objects: each maps cursor columns by position, in SELECT
 * order, through a mapper lambda, and re-runs when a table it watches is notified. Write methods
 * run driver.execute and then call notifyQueries with the tables they affect, which is how
 * listening queries learn to refresh. lastId and changes read SQLite connection state left by the
 * previous statement, so they only make sense when called right after the write they describe.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class MeetingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Builds a ByIdQuery that binds id each time it executes and watches only the meeting table. The
   * mapper gets all twenty columns. Indices 0, 2, 5, 6 and 13 are forced with !!, so those columns
   * must never be NULL in stored rows. An unknown id yields zero rows rather than an error.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    title: String?,
    started_at: Long,
    ended_at: Long?,
    duration_ms: Long?,
    language: String,
    status: String,
    speaker_count: Long?,
    consent_status: String?,
    consent_request_seq: Long?,
    consent_response_seqs: String?,
    consent_reason: String?,
    consent_model: String?,
    consent_manual: Long,
    consent_checked_at: Long?,
    context: String?,
    end_reason: String?,
    type_id: String?,
    prep: String?,
    uid: String?,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * The lambda names its first parameter id_ because a parameter called id would shadow the id
   * argument of this function; the values pass to Meeting in the same order as the SELECT columns.
   */
  public fun byId(id: Long): Query<Meeting> = byId(id) { id_, title, started_at, ended_at,
      duration_ms, language, status, speaker_count, consent_status, consent_request_seq,
      consent_response_seqs, consent_reason, consent_model, consent_manual, consent_checked_at,
      context, end_reason, type_id, prep, uid ->
    Meeting(
      id_,
      title,
      started_at,
      ended_at,
      duration_ms,
      language,
      status,
      speaker_count,
      consent_status,
      consent_request_seq,
      consent_response_seqs,
      consent_reason,
      consent_model,
      consent_manual,
      consent_checked_at,
      context,
      end_reason,
      type_id,
      prep,
      uid
    )
  }

  /**
   * The result can hold several ids if more than one row shares the uid. A null uid matches rows
   * whose uid IS NULL (see the execute override below), not zero rows.
   */
  public fun idByUid(uid: String?): Query<Long> = IdByUidQuery(uid) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The rows come newest first, because the query sorts on started_at descending; the array names
   * meeting as the only table that triggers a re-run.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    title: String?,
    started_at: Long,
    ended_at: Long?,
    duration_ms: Long?,
    language: String,
    status: String,
    speaker_count: Long?,
    consent_status: String?,
    consent_request_seq: Long?,
    consent_response_seqs: String?,
    consent_reason: String?,
    consent_model: String?,
    consent_manual: Long,
    consent_checked_at: Long?,
    context: String?,
    end_reason: String?,
    type_id: String?,
    prep: String?,
    uid: String?,
  ) -> T): Query<T> = Query(173_232_672, arrayOf("meeting"), driver, "Meeting.sq", "all",
      "SELECT meeting.id, meeting.title, meeting.started_at, meeting.ended_at, meeting.duration_ms, meeting.language, meeting.status, meeting.speaker_count, meeting.consent_status, meeting.consent_request_seq, meeting.consent_response_seqs, meeting.consent_reason, meeting.consent_model, meeting.consent_manual, meeting.consent_checked_at, meeting.context, meeting.end_reason, meeting.type_id, meeting.prep, meeting.uid FROM meeting ORDER BY started_at DESC") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  /**
   * ::Meeting works only while the Meeting constructor takes exactly these twenty values in this
   * order and with these types; reordering its parameters would fail to compile or misassign
   * same-typed fields.
   */
  public fun all(): Query<Meeting> = all(::Meeting)

  /**
   * The match is on the literal strings RECORDING and FINALIZING. Any status written through
   * insert, updateStatus or finish must use exactly this spelling and case to be found here.
   */
  public fun <T : Any> unfinished(mapper: (
    id: Long,
    title: String?,
    started_at: Long,
    ended_at: Long?,
    duration_ms: Long?,
    language: String,
    status: String,
    speaker_count: Long?,
    consent_status: String?,
    consent_request_seq: Long?,
    consent_response_seqs: String?,
    consent_reason: String?,
    consent_model: String?,
    consent_manual: Long,
    consent_checked_at: Long?,
    context: String?,
    end_reason: String?,
    type_id: String?,
    prep: String?,
    uid: String?,
  ) -> T): Query<T> = Query(-1_578_004_308, arrayOf("meeting"), driver,
      "Meeting.sq", "unfinished",
      "SELECT meeting.id, meeting.title, meeting.started_at, meeting.ended_at, meeting.duration_ms, meeting.language, meeting.status, meeting.speaker_count, meeting.consent_status, meeting.consent_request_seq, meeting.consent_response_seqs, meeting.consent_reason, meeting.consent_model, meeting.consent_manual, meeting.consent_checked_at, meeting.context, meeting.end_reason, meeting.type_id, meeting.prep, meeting.uid FROM meeting WHERE status IN ('RECORDING', 'FINALIZING')") {
      cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1),
      cursor.getLong(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getLong(9),
      cursor.getString(10),
      cursor.getString(11),
      cursor.getString(12),
      cursor.getLong(13)!!,
      cursor.getLong(14),
      cursor.getString(15),
      cursor.getString(16),
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19)
    )
  }

  public fun unfinished(): Query<Meeting> = unfinished(::Meeting)

  /**
   * The query has three independent scalar subqueries over meetings with status DONE and
   * duration_ms > 0, and it watches both segment and meeting. A NULL duration fails the > 0 test,
   * so that meeting is left out. COALESCE turns an empty match into 0, which keeps each !! below
   * from failing. Example: two done meetings of 60000 and 30000 ms, with segment texts of length
   * 100, 200 and 50, give chars 350, segments 3 and duration 90000.
   */
  public fun <T : Any> speechRate(mapper: (
    chars: Long,
    segments: Long,
    duration: Long,
  ) -> T): Query<T> = Query(-1_819_610_237, arrayOf("segment", "meeting"), driver, "Meeting.sq",
      "speechRate",
      """
      |SELECT
      |    (SELECT COALESCE(SUM(length(s.text)), 0) FROM segment s JOIN meeting m ON m.id = s.meeting_id WHERE m.status = 'DONE' AND m.duration_ms > 0) AS chars,
      |    (SELECT COUNT(*) FROM segment s JOIN meeting m ON m.id = s.meeting_id WHERE m.status = 'DONE' AND m.duration_ms > 0) AS segments,
      |    (SELECT CAST(COALESCE(SUM(m.duration_ms), 0) AS INTEGER) FROM meeting m WHERE m.status = 'DONE' AND m.duration_ms > 0) AS duration
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!
    )
  }

  public fun speechRate(): Query<SpeechRate> = speechRate(::SpeechRate)

  /**
   * No table array is passed, so this query cannot be listened to. last_insert_rowid() is per
   * connection, so callers should run it on the same connection directly after insert, for example
   * inside the same transaction.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(-1_471_073_934, driver, "Meeting.sq", "lastId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * The result is the number of rows touched by the most recent INSERT, UPDATE or DELETE on this
   * connection. It lets callers tell whether a guarded update such as nameIfUnnamed or
   * startPlanned actually matched a row.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-1_867_586_622, driver, "Meeting.sq",
      "changes", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Columns not listed in the INSERT get the table's defaults, or NULL. The returned QueryResult
   * carries the driver's affected-row count, not the new id; use lastId for that.
   */
  public fun insert(
    started_at: Long,
    language: String,
    status: String,
    title: String?,
    context: String?,
    type_id: String?,
  ): QueryResult<Long> {
    val result = driver.execute(-1_544_968_742,
        """INSERT INTO meeting(started_at, language, status, title, context, type_id) VALUES (?, ?, ?, ?, ?, ?)""",
        6) {
          // Bind indices are zero-based and follow the order of the placeholders, not the order of
          // the Kotlin parameters' names.
          bindLong(0, started_at)
          bindString(1, language)
          bindString(2, status)
          bindString(3, title)
          bindString(4, context)
          bindString(5, type_id)
        }
    // The same identifier as the statement is passed, and sync_change is emitted alongside
    // meeting, so queries watching either table re-run after every meeting write in this class.
    notifyQueries(-1_544_968_742) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun updateStatus(status: String, id: Long): QueryResult<Long> {
    val result = driver.execute(-258_097_028, """UPDATE meeting SET status = ? WHERE id = ?""", 2)
        {
          bindString(0, status)
          bindLong(1, id)
        }
    notifyQueries(-258_097_028) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  /**
   * One statement sets status, end time, duration and reason together, so readers never see a
   * half-finished row. Passing null for ended_at or duration_ms stores NULL and clears an earlier
   * value.
   */
  public fun finish(
    status: String,
    ended_at: Long?,
    duration_ms: Long?,
    end_reason: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_635_618_892,
        """UPDATE meeting SET status = ?, ended_at = ?, duration_ms = ?, end_reason = ? WHERE id = ?""",
        5) {
          bindString(0, status)
          bindLong(1, ended_at)
          bindLong(2, duration_ms)
          bindString(3, end_reason)
          bindLong(4, id)
        }
    notifyQueries(-1_635_618_892) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun setSpeakerCount(speaker_count: Long?, id: Long): QueryResult<Long> {
    val result = driver.execute(-928_200_751,
        """UPDATE meeting SET speaker_count = ? WHERE id = ?""", 2) {
          bindLong(0, speaker_count)
          bindLong(1, id)
        }
    notifyQueries(-928_200_751) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun rename(title: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_295_771_041, """UPDATE meeting SET title = ? WHERE id = ?""", 2)
        {
          bindString(0, title)
          bindLong(1, id)
        }
    notifyQueries(-1_295_771_041) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  /**
   * The title IS NULL guard keeps an existing title. Example: a meeting titled "Standup" stays
   * unchanged, the statement reports 0 rows, and changes() returns 0. Listeners are notified even
   * then.
   */
  public fun nameIfUnnamed(title: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(401_397_719,
        """UPDATE meeting SET title = ? WHERE id = ? AND title IS NULL""", 2) {
          bindString(0, title)
          bindLong(1, id)
        }
    notifyQueries(401_397_719) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun setContext(context: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(1_494_624_654, """UPDATE meeting SET context = ? WHERE id = ?""", 2)
        {
          bindString(0, context)
          bindLong(1, id)
        }
    notifyQueries(1_494_624_654) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun setType(type_id: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(-621_527_109, """UPDATE meeting SET type_id = ? WHERE id = ?""", 2)
        {
          bindString(0, type_id)
          bindLong(1, id)
        }
    notifyQueries(-621_527_109) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  public fun setPrep(prep: String?, id: Long): QueryResult<Long> {
    val result = driver.execute(-621_653_330, """UPDATE meeting SET prep = ? WHERE id = ?""", 2) {
          bindString(0, prep)
          bindLong(1, id)
        }
    notifyQueries(-621_653_330) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  /**
   * This moves a meeting from PLANNED to RECORDING only. For any other current status, or an
   * unknown id, no row changes and the result is 0. started_at, language, title, context and
   * type_id are overwritten with the bound values, nulls included.
   */
  public fun startPlanned(
    started_at: Long,
    language: String,
    title: String?,
    context: String?,
    type_id: String?,
    id: Long,
  ): QueryResult<Long> {
    // trimMargin strips the leading whitespace and the | from the second SQL line; the first line
    // carries no margin.
    val result = driver.execute(54_307_171,
        """UPDATE meeting SET status = 'RECORDING', started_at = ?, language = ?, title = ?, context = ?, type_id = ?
        |WHERE id = ? AND status = 'PLANNED'""".trimMargin(), 6) {
          bindLong(0, started_at)
          bindString(1, language)
          bindString(2, title)
          bindString(3, context)
          bindString(4, type_id)
          bindLong(5, id)
        }
    notifyQueries(54_307_171) { emit ->
      emit("meeting")
      emit("sync_change")
    }
    return result
  }

  /**
   * Besides meeting, nine other tables are emitted, so any listening query over those tables
   * refreshes after a meeting is deleted.
   */
  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(-1_696_634_676, """DELETE FROM meeting WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(-1_696_634_676) { emit ->
      emit("assistant_message")
      emit("chat_file")
      emit("egress_log")
      emit("interview_plan")
      emit("meeting")
      emit("meeting_group_member")
      emit("note")
      emit("segment")
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * id is fixed when the query is built. addListener and removeListener register on the meeting
   * table by name, and each run re-binds the id, so a refreshed run reads current data.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting", listener = listener)
    }

    /**
     * Passing a non-null identifier lets the driver reuse the prepared statement across runs. The
     * 1 is the number of bound parameters.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_075_286_835,
        """SELECT meeting.id, meeting.title, meeting.started_at, meeting.ended_at, meeting.duration_ms, meeting.language, meeting.status, meeting.speaker_count, meeting.consent_status, meeting.consent_request_seq, meeting.consent_response_seqs, meeting.consent_reason, meeting.consent_model, meeting.consent_manual, meeting.consent_checked_at, meeting.context, meeting.end_reason, meeting.type_id, meeting.prep, meeting.uid FROM meeting WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Meeting.sq:byId"
  }

  private inner class IdByUidQuery<out T : Any>(
    public val uid: String?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting", listener = listener)
    }

    // A null uid needs "IS" instead of "=", so the statement is not cached.
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT id FROM meeting WHERE uid ${ if (uid == null) "IS" else
        "=" } ?""", mapper, 1) {
      // bindString accepts null and binds SQL NULL here, which the IS form then compares
      // correctly.
      bindString(0, uid)
    }

    override fun toString(): String = "Meeting.sq:idByUid"
  }
}
