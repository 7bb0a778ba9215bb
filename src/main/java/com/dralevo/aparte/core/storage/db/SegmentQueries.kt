/*
 * Reads and writes rows of the segment table through a SqlDriver, turning each cursor row into a
 * value from a caller-supplied mapper or into a Segment. The three reads are Query objects that
 * register listeners under the "segment" name and run their SELECT on execute. Every write here
 * emits "segment" through notifyQueries, so those queries are told to refresh after any change
 * made by this class. Writes that change text also emit "segment_fts", and all writes emit
 * "sync_change". To open a gap in a meeting's seq numbering, the calls go moveSeqAside, then
 * insertAt for each new row, then restoreSeq.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * Each method binds its arguments in the order of the ? placeholders and returns the driver's
 * QueryResult; for the writes that result is the count of affected rows.
 */
public class SegmentQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Maps each row by column position 0 to 11, which must match the order of the SELECT list in
   * ByIdQuery; the non-null columns are unwrapped with !!, while speaker_id, speaker_source,
   * original_text and edited_model reach the mapper as null when unset.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    seq: Long,
    start_ms: Long,
    end_ms: Long,
    text: String,
    words_json: String,
    speaker_id: Long?,
    speaker_source: String?,
    source: String,
    original_text: String?,
    edited_model: String?,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Same lookup, with each row built into a Segment in column order.
   */
  public fun byId(id: Long): Query<Segment> = byId(id) { id_, meeting_id, seq, start_ms, end_ms,
      text, words_json, speaker_id, speaker_source, source, original_text, edited_model ->
    Segment(
      id_,
      meeting_id,
      seq,
      start_ms,
      end_ms,
      text,
      words_json,
      speaker_id,
      speaker_source,
      source,
      original_text,
      edited_model
    )
  }

  /**
   * Uses the same positional mapping as byId, so the SELECT list in ForMeetingQuery has to keep
   * that column order.
   */
  public fun <T : Any> forMeeting(meeting_id: Long, mapper: (
    id: Long,
    meeting_id: Long,
    seq: Long,
    start_ms: Long,
    end_ms: Long,
    text: String,
    words_json: String,
    speaker_id: Long?,
    speaker_source: String?,
    source: String,
    original_text: String?,
    edited_model: String?,
  ) -> T): Query<T> = ForMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7),
      cursor.getString(8),
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)
    )
  }

  /**
   * Builds a Segment per row; rows come back ordered by start_ms, with seq breaking ties.
   */
  public fun forMeeting(meeting_id: Long): Query<Segment> = forMeeting(meeting_id) { id, meeting_id_,
      seq, start_ms, end_ms, text, words_json, speaker_id, speaker_source, source, original_text,
      edited_model ->
    Segment(
      id,
      meeting_id_,
      seq,
      start_ms,
      end_ms,
      text,
      words_json,
      speaker_id,
      speaker_source,
      source,
      original_text,
      edited_model
    )
  }

  /**
   * The aggregate yields one row even for a meeting with no segments, and its value is then null,
   * which is why the mapper takes Long?.
   */
  public fun <T : Any> lastEnd(meeting_id: Long, mapper: (last_end: Long?) -> T): Query<T> =
      LastEndQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)
    )
  }

  /**
   * Wraps the single max(end_ms) value in a LastEnd.
   */
  public fun lastEnd(meeting_id: Long): Query<LastEnd> = lastEnd(meeting_id) { last_end ->
    LastEnd(
      last_end
    )
  }

  /**
   * meeting_id fills the inserted row and meeting_id_ feeds the subquery that picks seq, so both
   * must name the same meeting for the numbering to stay per meeting.
   */
  public fun insert(
    meeting_id: Long,
    meeting_id_: Long,
    start_ms: Long,
    end_ms: Long,
    text: String,
    words_json: String,
    speaker_id: Long?,
    speaker_source: String?,
    source: String,
  ): QueryResult<Long> {
    // seq becomes one more than the meeting's largest seq, or 1 when it has no rows yet: with seqs
    // 1, 2 and 5 present, the new row gets 6.
    val result = driver.execute(-467917614, """
        |INSERT INTO segment(meeting_id, seq, start_ms, end_ms, text, words_json, speaker_id, speaker_source, source)
        |VALUES (?, (SELECT coalesce(max(seq), 0) + 1 FROM segment WHERE meeting_id = ?), ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
          var parameterIndex = 0
          bindLong(parameterIndex++, meeting_id)
          bindLong(parameterIndex++, meeting_id_)
          bindLong(parameterIndex++, start_ms)
          bindLong(parameterIndex++, end_ms)
          bindString(parameterIndex++, text)
          bindString(parameterIndex++, words_json)
          bindLong(parameterIndex++, speaker_id)
          bindString(parameterIndex++, speaker_source)
          bindString(parameterIndex++, source)
        }
    // Text is added here, so listeners on segment_fts are told as well as those on segment and
    // sync_change.
    notifyQueries(-467917614) { emit ->
      emit("segment")
      emit("segment_fts")
      emit("sync_change")
    }
    return result
  }

  /**
   * Gives every listed row the same speaker and speaker_source, whatever was set before; a null
   * speakerId clears the speaker.
   */
  public fun setSpeaker(
    speakerId: Long?,
    source: String?,
    ids: Collection<Long>,
  ): QueryResult<Long> {
    // createArguments yields one placeholder per id, so three ids give "(?, ?, ?)" and the bound
    // count is 2 + ids.size.
    val idsIndexes = createArguments(count = ids.size)
    // The SQL text varies with ids.size, so no fixed statement identifier is passed.
    val result = driver.execute(null, """UPDATE segment SET speaker_id = ?, speaker_source = ? WHERE id IN $idsIndexes""",
        2 + ids.size) {
      var parameterIndex = 0
      bindLong(parameterIndex++, speakerId)
      bindString(parameterIndex++, source)
      ids.forEach { bindLong(parameterIndex++, it) }
    }
    notifyQueries(2098304726) { emit ->
      emit("segment")
      emit("sync_change")
    }
    return result
  }

  /**
   * Only rows whose speaker_source is null or 'AUTO' are changed, so a row marked 'USER' keeps its
   * speaker and the call affects 0 rows.
   */
  public fun setAutoSpeaker(speakerId: Long?, id: Long): QueryResult<Long> {
    val result = driver.execute(-1569580377, """
        |UPDATE segment SET speaker_id = ?, speaker_source = 'AUTO'
        |WHERE id = ? AND (speaker_source IS NULL OR speaker_source = 'AUTO')
        """.trimMargin(), 2) {
          var parameterIndex = 0
          bindLong(parameterIndex++, speakerId)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1569580377) { emit ->
      emit("segment")
      emit("sync_change")
    }
    return result
  }

  /**
   * Moves every segment of the meeting from speaker `from` to `into` and marks them 'USER',
   * overriding AUTO choices; a null `into` leaves them without a speaker.
   */
  public fun reassign(
    into: Long?,
    meetingId: Long,
    from: Long?,
  ): QueryResult<Long> {
    // In SQL "= NULL" matches nothing, so a null `from` switches the operator to IS, letting the
    // bound null match rows without a speaker; because the text depends on `from`, no fixed
    // statement identifier is used.
    val result = driver.execute(null,
        "UPDATE segment SET speaker_id = ?, speaker_source = 'USER' WHERE meeting_id = ? AND speaker_id ${if (from == null) "IS" else "="} ?",
        3) {
      var parameterIndex = 0
      bindLong(parameterIndex++, into)
      bindLong(parameterIndex++, meetingId)
      bindLong(parameterIndex++, from)
    }
    notifyQueries(-91808581) { emit ->
      emit("segment")
      emit("sync_change")
    }
    return result
  }

  /**
   * Unlike insert, seq is taken as given, which suits filling the range freed by moveSeqAside.
   */
  public fun insertAt(
    meeting_id: Long,
    seq: Long,
    start_ms: Long,
    end_ms: Long,
    text: String,
    words_json: String,
    speaker_id: Long?,
    speaker_source: String?,
    source: String,
  ): QueryResult<Long> {
    val result = driver.execute(1302741157, """
        |INSERT INTO segment(meeting_id, seq, start_ms, end_ms, text, words_json, speaker_id, speaker_source, source)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 9) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
      bindLong(parameterIndex++, seq)
      bindLong(parameterIndex++, start_ms)
      bindLong(parameterIndex++, end_ms)
      bindString(parameterIndex++, text)
      bindString(parameterIndex++, words_json)
      bindLong(parameterIndex++, speaker_id)
      bindString(parameterIndex++, speaker_source)
      bindString(parameterIndex++, source)
    }
    notifyQueries(1302741157) { emit ->
      emit("segment")
      emit("segment_fts")
      emit("sync_change")
    }
    return result
  }

  /**
   * Replaces timing, text, words and speaker of one row in place, leaving original_text and
   * edited_model as they were.
   */
  public fun rewrite(
    startMs: Long,
    endMs: Long,
    text: String,
    wordsJson: String,
    speakerId: Long?,
    source: String?,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1818432147, """
        |UPDATE segment SET start_ms = ?, end_ms = ?, text = ?, words_json = ?,
        |    speaker_id = ?, speaker_source = ?
        |WHERE id = ?
        """.trimMargin(), 7) {
      var parameterIndex = 0
      bindLong(parameterIndex++, startMs)
      bindLong(parameterIndex++, endMs)
      bindString(parameterIndex++, text)
      bindString(parameterIndex++, wordsJson)
      bindLong(parameterIndex++, speakerId)
      // The `source` argument is written to speaker_source; the row's source column is not changed
      // by this update.
      bindString(parameterIndex++, source)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(1818432147) { emit ->
      emit("segment")
      emit("segment_fts")
      emit("sync_change")
    }
    return result
  }

  // Parks the seq of rows after `after` as negative values shifted by `by`; restoreSeq flips them back.
  public fun moveSeqAside(
    by: Long,
    meetingId: Long,
    after: Long,
  ): QueryResult<Long> {
    // With seqs 1 to 5, by 2 and after 3, rows 4 and 5 become -6 and -7, leaving 4 and 5 free for
    // insertAt; restoreSeq later turns them into 6 and 7.
    val result = driver.execute(-877599133,
        "UPDATE segment SET seq = -(seq + ?) WHERE meeting_id = ? AND seq > ?", 3) {
      var parameterIndex = 0
      bindLong(parameterIndex++, by)
      bindLong(parameterIndex++, meetingId)
      bindLong(parameterIndex++, after)
    }
    notifyQueries(-877599133) { emit ->
      emit("segment")
      emit("sync_change")
    }
    return result
  }

  /**
   * Flips every negative seq in the meeting, so it belongs after moveSeqAside and after the freed
   * range has been filled.
   */
  public fun restoreSeq(meetingId: Long): QueryResult<Long> {
    val result = driver.execute(-241668982,
        "UPDATE segment SET seq = -seq WHERE meeting_id = ? AND seq < 0", 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meetingId)
    }
    notifyQueries(-241668982) { emit ->
      emit("segment")
      emit("sync_change")
    }
    return result
  }

  /**
   * coalesce keeps the first text ever replaced: editing "A" to "B" stores original "A", and a
   * later edit to "C" still leaves "A".
   */
  public fun editText(
    text: String,
    model: String?,
    id: Long,
  ): QueryResult<Long> {
    // SQL evaluates SET right-hand sides against the row as it was before the update, so coalesce
    // sees the old text, not the new one.
    val result = driver.execute(-1931980240, """
        |UPDATE segment SET original_text = coalesce(original_text, text), text = ?, edited_model = ? WHERE id = ?
        """.trimMargin(), 3) {
          var parameterIndex = 0
          bindString(parameterIndex++, text)
          bindString(parameterIndex++, model)
          bindLong(parameterIndex++, id)
        }
    notifyQueries(-1931980240) { emit ->
      emit("segment")
      emit("segment_fts")
      emit("sync_change")
    }
    return result
  }

  /**
   * Reverts to the text saved by the first editText and clears both edit fields; a row never
   * edited fails the IS NOT NULL test, so its text is not set to null and 0 rows are affected.
   */
  public fun restoreText(id: Long): QueryResult<Long> {
    // text = original_text reads the value from before this update, so clearing original_text in
    // the same SET does not empty text.
    val result = driver.execute(1098226274, """
        |UPDATE segment SET text = original_text, original_text = NULL, edited_model = NULL WHERE id = ? AND original_text IS NOT NULL
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, id)
        }
    notifyQueries(1098226274) { emit ->
      emit("segment")
      emit("segment_fts")
      emit("sync_change")
    }
    return result
  }

  /**
   * Listens only under "segment", so it is notified after every write in this class; id is bound
   * each time execute runs.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("segment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("segment", listener = listener)
    }

    /**
     * This column list fixes the positions that byId's mapper reads.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(911044651, """
    |SELECT segment.id, segment.meeting_id, segment.seq, segment.start_ms, segment.end_ms, segment.text, segment.words_json, segment.speaker_id, segment.speaker_source, segment.source, segment.original_text, segment.edited_model FROM segment WHERE id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "Segment.sq:byId"
  }

  private inner class ForMeetingQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("segment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("segment", listener = listener)
    }

    /**
     * Orders by start_ms first, so a row that starts earlier comes before one with a lower seq;
     * seq only settles equal start times.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1071726901, """
    |SELECT segment.id, segment.meeting_id, segment.seq, segment.start_ms, segment.end_ms, segment.text, segment.words_json, segment.speaker_id, segment.speaker_source, segment.source, segment.original_text, segment.edited_model FROM segment WHERE meeting_id = ? ORDER BY start_ms, seq
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "Segment.sq:forMeeting"
  }

  /**
   * Like the other queries it listens only under "segment", which every write here emits.
   */
  private inner class LastEndQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("segment", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("segment", listener = listener)
    }

    /**
     * max ignores NULL and returns NULL over zero rows, so an empty meeting gives one row with
     * last_end null.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(670191468, """SELECT max(end_ms) AS last_end FROM segment WHERE meeting_id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "Segment.sq:lastEnd"
  }
}
