/*
 * Reads and writes rows of the note table through a SqlDriver. It offers two observable reads:
 * every note of one meeting, and a single note by id. It also offers three writes: insert, update
 * and delete. The reads are Query objects whose listeners register on the "note" key. After each
 * write, notifyQueries emits "note" and "sync_change", so any listening read re-runs. Each read
 * maps the nine selected columns by position, and only anchor_ms, segment_id, quote and uid may be
 * null.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class NoteQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * The mapper gets columns by cursor index 0 to 8 in SELECT order. A NULL in id, meeting_id,
   * text, created_at or updated_at makes the !! throw.
   */
  public fun <T : Any> forMeeting(meeting_id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    text: String,
    anchor_ms: Long?,
    segment_id: Long?,
    quote: String?,
    created_at: Long,
    updated_at: Long,
    uid: String?,
  ) -> T): Query<T> = ForMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  /**
   * Builds a Note from each row. The lambda names its parameter meeting_id_ so it does not shadow
   * the outer meeting_id.
   */
  public fun forMeeting(meeting_id: Long): Query<Note> = forMeeting(meeting_id) { id,
      meeting_id_, text, anchor_ms, segment_id, quote, created_at, updated_at, uid ->
    Note(
      id,
      meeting_id_,
      text,
      anchor_ms,
      segment_id,
      quote,
      created_at,
      updated_at,
      uid
    )
  }

  /**
   * Maps columns the same way as forMeeting. A missing id gives an empty result, not an error.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    text: String,
    anchor_ms: Long?,
    segment_id: Long?,
    quote: String?,
    created_at: Long,
    updated_at: Long,
    uid: String?,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8)
    )
  }

  public fun byId(id: Long): Query<Note> = byId(id) { id_, meeting_id, text,
      anchor_ms, segment_id, quote, created_at, updated_at, uid ->
    Note(
      id_,
      meeting_id,
      text,
      anchor_ms,
      segment_id,
      quote,
      created_at,
      updated_at,
      uid
    )
  }

  /**
   * This is an ExecutableQuery with no listeners, so it never re-runs on writes. SQLite's
   * last_insert_rowid is per connection, so it reflects the last insert on that connection.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(211287161, driver, "Note.sq", "lastId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    meeting_id: Long,
    text: String,
    anchor_ms: Long?,
    segment_id: Long?,
    quote: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    // id and uid are not listed in the column list, so this statement never sets them.
    val result = driver.execute(137392353,
        """
    |INSERT INTO note(meeting_id, text, anchor_ms, segment_id, quote, created_at, updated_at)
    |VALUES (?, ?, ?, ?, ?, ?, ?)
    """.trimMargin(), 7) {
      bindLong(0, meeting_id)
      bindString(1, text)
      // Null anchor_ms, segment_id and quote bind as SQL NULL through the nullable binders.
      bindLong(2, anchor_ms)
      bindLong(3, segment_id)
      bindString(4, quote)
      bindLong(5, created_at)
      bindLong(6, updated_at)
    }
    // Emits "sync_change" as well as "note", so listeners on either key re-run after every note
    // write.
    notifyQueries(137392353) { emit ->
      emit("note")
      emit("sync_change")
    }
    return result
  }

  public fun update(
    text: String,
    updatedAt: Long,
    id: Long,
  ): QueryResult<Long> {
    // Changes only text and updated_at. An id that matches no row updates nothing, yet the
    // notifications below still fire.
    val result = driver.execute(482338545, """UPDATE note SET text = ?, updated_at = ? WHERE id = ?""", 3) {
      bindString(0, text)
      bindLong(1, updatedAt)
      bindLong(2, id)
    }
    notifyQueries(482338545) { emit ->
      emit("note")
      emit("sync_change")
    }
    return result
  }

  public fun delete(id: Long): QueryResult<Long> {
    // A missing id deletes nothing, and notifyQueries still runs.
    val result = driver.execute(-14273581, """DELETE FROM note WHERE id = ?""", 1) {
      bindLong(0, id)
    }
    notifyQueries(-14273581) { emit ->
      emit("note")
      emit("sync_change")
    }
    return result
  }

  /**
   * Keeps meeting_id so every re-execution binds the same meeting.
   */
  private inner class ForMeetingQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    /**
     * "anchor_ms IS NULL" sorts false (0) before true (1), so anchored notes come first, ordered
     * by anchor time. Unanchored notes follow, ordered by created_at, then id. For example,
     * anchors 5000, null, 1200 come out as 1200, 5000, null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-369071270,
        """SELECT note.id, note.meeting_id, note.text, note.anchor_ms, note.segment_id, note.quote, note.created_at, note.updated_at, note.uid FROM note WHERE meeting_id = ? ORDER BY anchor_ms IS NULL, anchor_ms, created_at, id""",
        mapper, 1) {
      bindLong(0, meeting_id)
    }

    override fun toString(): String = "Note.sq:forMeeting"
  }

  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1546423302,
        """SELECT note.id, note.meeting_id, note.text, note.anchor_ms, note.segment_id, note.quote, note.created_at, note.updated_at, note.uid FROM note WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Note.sq:byId"
  }
}
