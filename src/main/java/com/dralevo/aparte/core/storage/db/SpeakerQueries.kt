/*
 * Wraps the speaker table in typed read and write calls over a SQLDelight driver. Each row is one
 * speaker in one meeting, with an ordinal, a color index, a confirmed label and a pending name
 * suggestion. Reads return live Query objects whose inner classes listen on "speaker". Each write
 * calls notifyQueries with "speaker" and "sync_change", so those queries re-run. Naming and
 * suggestion writes depend on each other: a set label blocks new or inherited suggestions, and
 * setting a non-null label clears the suggestion. Writes return the driver's affected-row count,
 * and changes() can read that count back from SQLite.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Every statement goes through the driver from TransacterImpl, so callers can group several writes
 * in one transaction and receive the listener notifications together when it ends.
 */
public class SpeakerQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads the cursor by position 0 to 11, which must match the column order of the SELECT in
   * ByIdQuery. The first four columns are unwrapped with !!. The label, suggestion fields,
   * rejected_names, profile_id and name_source are passed through as nullable.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    ordinal: Long,
    color_index: Long,
    label: String?,
    suggested_name: String?,
    suggested_model: String?,
    suggested_evidence: String?,
    suggested_memory: String?,
    rejected_names: String?,
    profile_id: Long?,
    name_source: String?,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11)
    )
  }

  /**
   * Passes the Speaker constructor as the mapper, so its parameter order must match the twelve
   * columns above.
   */
  public fun byId(id: Long): Query<Speaker> = byId(id, ::Speaker)

  /**
   * Uses the same column mapping as byId, but over every speaker of one meeting. Rows are ordered
   * by ordinal and then id, so speakers with equal ordinals still come back in a fixed order.
   */
  public fun <T : Any> forMeeting(meeting_id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    ordinal: Long,
    color_index: Long,
    label: String?,
    suggested_name: String?,
    suggested_model: String?,
    suggested_evidence: String?,
    suggested_memory: String?,
    rejected_names: String?,
    profile_id: Long?,
    name_source: String?,
  ) -> T): Query<T> = ForMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4),
      cursor.getString(5),
      cursor.getString(6),
      cursor.getString(7),
      cursor.getString(8),
      cursor.getString(9),
      cursor.getLong(10),
      cursor.getString(11)
    )
  }

  public fun forMeeting(meeting_id: Long): Query<Speaker> = forMeeting(meeting_id, ::Speaker)

  /**
   * Returns count(*) for the meeting. An unknown meeting yields one row holding 0, not an empty
   * result, so the !! on column 0 holds.
   */
  public fun countForMeeting(meeting_id: Long): Query<Long> = CountForMeetingQuery(meeting_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Runs SQLite's changes(), which reports the rows changed by the most recent INSERT, UPDATE or
   * DELETE on the same connection. It only means something right after a write on that connection,
   * for example inside the same transaction. As an ExecutableQuery with no listeners, it never
   * re-runs by itself.
   */
  public fun changes(): ExecutableQuery<Long> = Query(-1_377_809_538, driver, "Speaker.sq",
      "changes", "SELECT changes()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Sets only meeting_id, ordinal and color_index. Every other column gets its column default.
   */
  public fun insert(
    meeting_id: Long,
    ordinal: Long,
    color_index: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_934_513_822,
        """INSERT INTO speaker(meeting_id, ordinal, color_index) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
          bindLong(parameterIndex++, ordinal)
          bindLong(parameterIndex++, color_index)
        }
    // Wakes listeners on "sync_change" as well as "speaker", although this statement only writes
    // to speaker.
    notifyQueries(1_934_513_822) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Writes ordinal and color_index together, matching by id alone. No meeting_id check and no
   * ordinal uniqueness check are made here.
   */
  public fun renumber(
    ordinal: Long,
    color_index: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_673_763_359,
        """UPDATE speaker SET ordinal = ?, color_index = ? WHERE id = ?""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, ordinal)
          bindLong(parameterIndex++, color_index)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1_673_763_359) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Sets or clears the confirmed label. The match uses both id and meetingId, so an id from
   * another meeting changes nothing and the call returns 0.
   */
  public fun setName(
    name: String?,
    source: String?,
    profileId: Long?,
    id: Long,
    meetingId: Long,
  ): QueryResult<Long> {
    // All four CASE clauses test the same name value: a non-null name clears the pending
    // suggestion, and a null name keeps it. For example, setName("Ana", src, 7, 3, 1) labels
    // speaker 3 and wipes its suggestion, while setName(null, null, null, 3, 1) unnames it and
    // leaves the suggestion as it was.
    val result = driver.execute(-131_951_928, """
        |UPDATE speaker SET
        |    label = ?,
        |    name_source = ?,
        |    profile_id = ?,
        |    suggested_name = CASE WHEN ? IS NULL THEN suggested_name ELSE NULL END,
        |    suggested_model = CASE WHEN ? IS NULL THEN suggested_model ELSE NULL END,
        |    suggested_evidence = CASE WHEN ? IS NULL THEN suggested_evidence ELSE NULL END,
        |    suggested_memory = CASE WHEN ? IS NULL THEN suggested_memory ELSE NULL END
        |WHERE id = ? AND meeting_id = ?
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, source)
          bindLong(parameterIndex++, profileId)
          // Binding is positional. Slots 3 to 6 feed the CASE tests, so adding a column means
          // adding a bind at the matching place and raising the count of 9.
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, name)
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, meetingId)
        }
    notifyQueries(-131_951_928) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Stores a suggestion only while the speaker has no label. For a named speaker the WHERE fails
   * and the call returns 0. Passing all nulls clears the suggestion of an unnamed speaker.
   */
  public fun setSuggestion(
    name: String?,
    model: String?,
    evidence: String?,
    memory: String?,
    id: Long,
    meetingId: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-2_139_291_519, """
        |UPDATE speaker SET suggested_name = ?, suggested_model = ?, suggested_evidence = ?, suggested_memory = ?
        |WHERE id = ? AND meeting_id = ? AND label IS NULL
        """.trimMargin(), 6) {
          var parameterIndex = 0
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, model)
          bindString(parameterIndex++, evidence)
          bindString(parameterIndex++, memory)
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, meetingId)
        }
    notifyQueries(-2_139_291_519) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Clears all four suggestion fields whether or not the speaker has a label.
   */
  public fun clearSuggestion(id: Long, meetingId: Long): QueryResult<Long> {
    val result = driver.execute(-639_394_324, """
        |UPDATE speaker SET suggested_name = NULL, suggested_model = NULL, suggested_evidence = NULL, suggested_memory = NULL
        |WHERE id = ? AND meeting_id = ?
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, meetingId)
        }
    notifyQueries(-639_394_324) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Replaces rejected_names as a whole with the given string rather than appending to it. The same
   * statement also drops the current suggestion.
   */
  public fun setRejected(
    rejected: String?,
    id: Long,
    meetingId: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1_715_878_341, """
        |UPDATE speaker SET rejected_names = ?, suggested_name = NULL, suggested_model = NULL, suggested_evidence = NULL, suggested_memory = NULL
        |WHERE id = ? AND meeting_id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, rejected)
          bindLong(parameterIndex++, id)
          bindLong(parameterIndex++, meetingId)
        }
    notifyQueries(-1_715_878_341) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Copies label, name_source and profile_id from speaker from onto speaker into, but only while
   * into has no label, so a confirmed name is never overwritten. The subqueries match on id alone,
   * so from may belong to another meeting. If no row has that id, each subquery gives NULL and
   * into stays unnamed. The suggestion on into is not cleared here; clearSuggestionIfNamed removes
   * it once a label is set.
   */
  public fun inheritName(from: Long, into: Long): QueryResult<Long> {
    val result = driver.execute(-794_387_103, """
        |UPDATE speaker SET
        |    label = (SELECT label FROM speaker WHERE id = ?),
        |    name_source = (SELECT name_source FROM speaker WHERE id = ?),
        |    profile_id = (SELECT profile_id FROM speaker WHERE id = ?)
        |WHERE id = ? AND label IS NULL
        """.trimMargin(), 4) {
          var parameterIndex = 0
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, into)
        }
    notifyQueries(-794_387_103) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Copies all four suggestion fields from from onto into, but only when into has neither a label
   * nor a suggested_name, so an existing suggestion is never replaced. If from has no suggestion,
   * NULLs are copied and into stays without one.
   */
  public fun inheritSuggestion(from: Long, into: Long): QueryResult<Long> {
    val result = driver.execute(-2_115_308_454, """
        |UPDATE speaker SET
        |    suggested_name = (SELECT suggested_name FROM speaker WHERE id = ?),
        |    suggested_model = (SELECT suggested_model FROM speaker WHERE id = ?),
        |    suggested_evidence = (SELECT suggested_evidence FROM speaker WHERE id = ?),
        |    suggested_memory = (SELECT suggested_memory FROM speaker WHERE id = ?)
        |WHERE id = ? AND label IS NULL AND suggested_name IS NULL
        """.trimMargin(), 5) {
          var parameterIndex = 0
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, from)
          bindLong(parameterIndex++, into)
        }
    notifyQueries(-2_115_308_454) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Clears the suggestion only when the speaker has a label. An unnamed speaker keeps its
   * suggestion, and the call returns 0.
   */
  public fun clearSuggestionIfNamed(id: Long): QueryResult<Long> {
    val result = driver.execute(1_963_277_456, """
        |UPDATE speaker SET suggested_name = NULL, suggested_model = NULL, suggested_evidence = NULL, suggested_memory = NULL
        |WHERE id = ? AND label IS NOT NULL
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(1_963_277_456) { emit ->
      emit("speaker")
      emit("sync_change")
    }
    return result
  }

  /**
   * Deletes one speaker by id. Unlike the update methods, it also notifies listeners on
   * "speaker_voice".
   */
  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(1_782_847_888, """DELETE FROM speaker WHERE id = ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(1_782_847_888) { emit ->
      emit("speaker")
      emit("speaker_voice")
      emit("sync_change")
    }
    return result
  }

  /**
   * Deletes the speakers of a meeting that are neither listed in keep nor referenced by any
   * segment of that meeting.
   */
  public fun deleteUnreferenced(meetingId: Long, keep: Collection<Long>): QueryResult<Long> {
    // createArguments builds one placeholder per element of keep, so the SQL text changes with
    // keep.size.
    val keepIndexes = createArguments(count = keep.size)
    // The identifier is null because the SQL text varies with keep.size, so no single cached
    // statement fits it. The bind count is 2 + keep.size; for keep = [5, 9] the binds run
    // meetingId, 5, 9, meetingId.
    val result = driver.execute(null, """
        |DELETE FROM speaker
        |WHERE meeting_id = ?
        |  AND id NOT IN $keepIndexes
        |  AND id NOT IN (SELECT speaker_id FROM segment WHERE meeting_id = ? AND speaker_id IS NOT NULL)
        """.trimMargin(), 2 + keep.size) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meetingId)
          keep.forEach { bindLong(parameterIndex++, it) }
          bindLong(parameterIndex++, meetingId)
        }
    // Notification still uses a fixed identifier, even though the statement itself is not cached.
    notifyQueries(-194_534_526) { emit ->
      emit("speaker")
      emit("speaker_voice")
      emit("sync_change")
    }
    return result
  }

  /**
   * Removes every speaker of the meeting that no segment of the same meeting points to.
   */
  public fun deleteEmpty(meetingId: Long): QueryResult<Long> {
    // The speaker_id IS NOT NULL filter in the subquery is required. A NULL in a NOT IN list makes
    // the test unknown for every row, so without the filter nothing would be deleted.
    val result = driver.execute(52_229_533, """
        |DELETE FROM speaker
        |WHERE meeting_id = ?
        |  AND id NOT IN (SELECT speaker_id FROM segment WHERE meeting_id = ? AND speaker_id IS NOT NULL)
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meetingId)
          bindLong(parameterIndex++, meetingId)
        }
    notifyQueries(52_229_533) { emit ->
      emit("speaker")
      emit("speaker_voice")
      emit("sync_change")
    }
    return result
  }

  /**
   * Holds the id so that every re-run binds the same value. It re-runs after any write that emits
   * "speaker".
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers only on "speaker". A notification that emits only "sync_change" or "speaker_voice"
     * does not re-run this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("speaker", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("speaker", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_874_437_367, """SELECT speaker.id, speaker.meeting_id, speaker.ordinal, speaker.color_index, speaker.label, speaker.suggested_name, speaker.suggested_model, speaker.suggested_evidence, speaker.suggested_memory, speaker.rejected_names, speaker.profile_id, speaker.name_source FROM speaker WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "Speaker.sq:byId"
  }

  /**
   * Holds meeting_id for binding on each re-run.
   */
  private inner class ForMeetingQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("speaker", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("speaker", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(604_711_575, """SELECT speaker.id, speaker.meeting_id, speaker.ordinal, speaker.color_index, speaker.label, speaker.suggested_name, speaker.suggested_model, speaker.suggested_evidence, speaker.suggested_memory, speaker.rejected_names, speaker.profile_id, speaker.name_source FROM speaker WHERE meeting_id = ? ORDER BY ordinal, id""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "Speaker.sq:forMeeting"
  }

  /**
   * Listens on the whole "speaker" table, so inserts and deletes in any meeting also re-run this
   * count, not only those in meeting_id.
   */
  private inner class CountForMeetingQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("speaker", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("speaker", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(715_945_308, """SELECT count(*) FROM speaker WHERE meeting_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "Speaker.sq:countForMeeting"
  }
}
