/*
 * Serves sync from one place. It covers a ledger of records keyed by name in sync_record, a queue
 * of entity and uid pairs in sync_change, the sync_deleted and sync_ignore uid lists, and parked
 * payloads. It also covers the by-uid reads and writes that apply remote data to meetings,
 * segments, speakers, notes, messages, agents and groups. Remote rows are matched by uid, while
 * child rows are tied to local ids found by lookups such as meetingIdByUid and segmentIdBySeq. The
 * companion's arrays name the tables each statement is listed as changing, including sync_change
 * and cascade targets. reset is the one method that runs several statements, and it wraps them in
 * a transaction.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * The sync ledger (sync_record), the queue of local changes (sync_change), the parked records
 * and the two uid lists, plus the reads and writes sync makes on the synced tables by uid.
 */
public class SyncQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  // --- sync_record ---------------------------------------------------------

  public fun record(name: String): Query<Sync_record> = select("Sync.sq:record", RECORD,
      "SELECT $RECORD_COLUMNS FROM sync_record WHERE name = ?", 1, { bindString(0, name) },
      ::syncRecord)

  /**
   * putRecord replaces any other record with the same local_key, so this yields at most one row.
   */
  public fun recordByKey(local_key: String): Query<Sync_record> = select("Sync.sq:recordByKey",
      RECORD, "SELECT $RECORD_COLUMNS FROM sync_record WHERE local_key = ?", 1,
      { bindString(0, local_key) }, ::syncRecord)

  /**
   * Rows whose parent is NULL never match, and results come sorted by name.
   */
  public fun recordsByParent(parent: String): Query<Sync_record> = select(
      "Sync.sq:recordsByParent", RECORD,
      "SELECT $RECORD_COLUMNS FROM sync_record WHERE parent = ? ORDER BY name", 1,
      { bindString(0, parent) }, ::syncRecord)

  /**
   * type is compared case-sensitively against strings like the 'Group' and 'Meeting' that
   * pendingRecords ranks. Results are sorted by name.
   */
  public fun recordsOfType(type: String): Query<Sync_record> = select("Sync.sq:recordsOfType",
      RECORD, "SELECT $RECORD_COLUMNS FROM sync_record WHERE type = ? ORDER BY name", 1,
      { bindString(0, type) }, ::syncRecord)

  /**
   * Reads the whole ledger in one query, with no limit, sorted by name.
   */
  public fun allRecords(): Query<Sync_record> = select("Sync.sq:allRecords", RECORD,
      "SELECT $RECORD_COLUMNS FROM sync_record ORDER BY name", mapper = ::syncRecord)

  /**
   * Records waiting to be saved (state 1) or deleted (state 2), parents' types first so a
   * receiver meets a group or meeting before what hangs from it.
   */
  public fun pendingRecords(limit: Long): Query<Sync_record> = select("Sync.sq:pendingRecords",
      RECORD, """
      |SELECT $RECORD_COLUMNS FROM sync_record WHERE state IN (1, 2)
      |ORDER BY CASE type WHEN 'Group' THEN 0 WHEN 'Agent' THEN 1 WHEN 'Meeting' THEN 2
      |    WHEN 'Transcript' THEN 3 WHEN 'Note' THEN 4 WHEN 'Message' THEN 5 ELSE 6 END, name
      |LIMIT ?
      """.trimMargin(), 1, { bindLong(0, limit) }, ::syncRecord)

  /**
   * Counts the same states as pendingRecords but without its limit. With 250 pending records and a
   * limit of 100, pendingRecords returns the first 100 while this returns 250.
   */
  public fun pendingCount(): Query<Long> = select("Sync.sq:pendingCount", RECORD,
      "SELECT count(*) FROM sync_record WHERE state IN (1, 2)", mapper = ::count)

  /** Records held back by the sync rules or the size cap (state 3). */
  public fun blockedCount(): Query<Long> = select("Sync.sq:blockedCount", RECORD,
      "SELECT count(*) FROM sync_record WHERE state = 3", mapper = ::count)

  /**
   * Reads only type and local_key. There is no ORDER BY, so row order is not fixed.
   */
  public fun recordKeys(): Query<RecordKeys> = select("Sync.sq:recordKeys", RECORD,
      "SELECT type, local_key FROM sync_record") { cursor ->
    RecordKeys(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  /**
   * Inserts or overwrites the record [name]; another record holding the same local_key is
   * replaced with it.
   */
  public fun putRecord(
    name: String,
    type: String,
    local_key: String,
    parent: String?,
    keys: String,
    system_fields: ByteArray?,
    state: Long,
  ): QueryResult<Long> = write(RECORD, """
      |INSERT OR REPLACE INTO sync_record(name, type, local_key, parent, keys, system_fields, state)
      |VALUES (?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 7) {
    bindString(0, name)
    bindString(1, type)
    bindString(2, local_key)
    bindString(3, parent)
    bindString(4, keys)
    // system_fields may be null and is stored as a blob; syncRecord reads it back with getBytes.
    bindBytes(5, system_fields)
    // state puts the record in pendingRecords and pendingCount (values 1 or 2) or in blockedCount
    // (value 3). Any other value, such as 0, leaves it out of all three.
    bindLong(6, state)
  }

  /**
   * Removes only the ledger row; the synced table row it refers to is untouched.
   */
  public fun removeRecord(name: String): QueryResult<Long> = write(RECORD,
      "DELETE FROM sync_record WHERE name = ?", 1) {
    bindString(0, name)
  }

  // --- sync_change ---------------------------------------------------------

  /** The oldest [limit] queued changes. */
  public fun changes(limit: Long): Query<Sync_change> = select("Sync.sq:changes", CHANGE,
      "SELECT entity, uid FROM sync_change ORDER BY rowid LIMIT ?", 1, { bindLong(0, limit) }) {
      cursor ->
    Sync_change(cursor.getString(0)!!, cursor.getString(1)!!)
  }

  /**
   * Counts the whole queue, while changes reads only the oldest limit rows.
   */
  public fun changeCount(): Query<Long> = select("Sync.sq:changeCount", CHANGE,
      "SELECT count(*) FROM sync_change", mapper = ::count)

  /**
   * Returns a count rather than rows, so a pair that is not queued gives 0.
   */
  public fun hasChange(entity: String, uid: String): Query<Long> = select("Sync.sq:hasChange",
      CHANGE, "SELECT count(*) FROM sync_change WHERE entity = ? AND uid = ?", 2, {
    bindString(0, entity)
    bindString(1, uid)
  }, ::count)

  /**
   * OR IGNORE makes a pair that conflicts with a queued row a no-op. The existing row keeps its
   * rowid, and so its place in the order changes reads.
   */
  public fun addChange(entity: String, uid: String): QueryResult<Long> = write(CHANGE,
      "INSERT OR IGNORE INTO sync_change(entity, uid) VALUES (?, ?)", 2) {
    bindString(0, entity)
    bindString(1, uid)
  }

  /**
   * Removes one pair; calling it for a pair that is not queued changes nothing.
   */
  public fun clearChange(entity: String, uid: String): QueryResult<Long> = write(CHANGE,
      "DELETE FROM sync_change WHERE entity = ? AND uid = ?", 2) {
    bindString(0, entity)
    bindString(1, uid)
  }

  /**
   * Empties the queue without touching the ledger, the parked records or the uid lists, unlike
   * reset.
   */
  public fun clearChanges(): QueryResult<Long> = write(CHANGE, "DELETE FROM sync_change")

  // Each queue statement files every row that has a uid, the same way the sync triggers do.

  public fun queueGroups(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'group', uid FROM meeting_group WHERE uid IS NOT NULL
      """.trimMargin())

  /**
   * The entity string 'agent' is lowercase and has to match what the triggers file, or hasChange
   * and clearChange will miss these pairs.
   */
  public fun queueAgents(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'agent', uid FROM agent WHERE uid IS NOT NULL
      """.trimMargin())

  /**
   * queueTranscripts files some of these same meeting uids under 'transcript', so one meeting can
   * hold two queue pairs that differ only in entity.
   */
  public fun queueMeetings(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'meeting', uid FROM meeting WHERE uid IS NOT NULL
      """.trimMargin())

  /** Only finished meetings, as with the segment triggers. */
  public fun queueTranscripts(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'transcript', uid FROM meeting WHERE uid IS NOT NULL AND status IN ('DONE', 'INTERRUPTED')
      """.trimMargin())

  public fun queueNotes(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'note', uid FROM note WHERE uid IS NOT NULL
      """.trimMargin())

  /**
   * Rows come from assistant_message but are filed under the entity 'message'.
   */
  public fun queueMessages(): QueryResult<Long> = write(CHANGE, """
      |INSERT OR IGNORE INTO sync_change(entity, uid)
      |SELECT 'message', uid FROM assistant_message WHERE uid IS NOT NULL
      """.trimMargin())

  // --- deleted, ignored and parked -----------------------------------------

  public fun markDeleted(uid: String): QueryResult<Long> = write(arrayOf("sync_deleted"),
      "INSERT OR IGNORE INTO sync_deleted(uid) VALUES (?)", 1) {
    // A uid that conflicts with an existing row is skipped without an error.
    bindString(0, uid)
  }

  /**
   * A count, so 0 means the uid is not listed.
   */
  public fun deleted(uid: String): Query<Long> = select("Sync.sq:deleted", arrayOf("sync_deleted"),
      "SELECT count(*) FROM sync_deleted WHERE uid = ?", 1, { bindString(0, uid) }, ::count)

  public fun ignore(uid: String): QueryResult<Long> = write(arrayOf("sync_ignore"),
      "INSERT OR IGNORE INTO sync_ignore(uid) VALUES (?)", 1) {
    bindString(0, uid)
  }

  /**
   * Works the same way as deleted, but against sync_ignore.
   */
  public fun ignored(uid: String): Query<Long> = select("Sync.sq:ignored", arrayOf("sync_ignore"),
      "SELECT count(*) FROM sync_ignore WHERE uid = ?", 1, { bindString(0, uid) }, ::count)

  /**
   * OR REPLACE overwrites a conflicting row, so parking a name that is already parked swaps in the
   * new type and payload.
   */
  public fun park(
    name: String,
    type: String,
    payload: ByteArray,
  ): QueryResult<Long> = write(PARKED,
      "INSERT OR REPLACE INTO sync_parked(name, type, payload) VALUES (?, ?, ?)", 3) {
    bindString(0, name)
    bindString(1, type)
    bindBytes(2, payload)
  }

  /**
   * coalesce turns the NULL sum of an empty table into 0, which the !! in the count mapper needs.
   * With payloads of 100 and 250 bytes, the result is 350.
   */
  public fun parkedBytes(): Query<Long> = select("Sync.sq:parkedBytes", PARKED,
      "SELECT coalesce(sum(length(payload)), 0) FROM sync_parked", mapper = ::count)

  /** Up to [limit] parked records whose name sorts after [name], by name. */
  public fun parkedAfter(name: String, limit: Long): Query<Sync_parked> = select(
      "Sync.sq:parkedAfter", PARKED,
      "SELECT name, type, payload FROM sync_parked WHERE name > ? ORDER BY name LIMIT ?", 2, {
    // The name comparison is strict, so passing the last name of one page starts the next page
    // after it. With names a, b, c and d and a limit of 2, passing b gives c and d.
    bindString(0, name)
    bindLong(1, limit)
  }) { cursor ->
    Sync_parked(cursor.getString(0)!!, cursor.getString(1)!!, cursor.getBytes(2)!!)
  }

  /**
   * Removes one parked record by name, which lowers parkedBytes by the size of its payload.
   */
  public fun unpark(name: String): QueryResult<Long> = write(PARKED,
      "DELETE FROM sync_parked WHERE name = ?", 1) {
    bindString(0, name)
  }

  /** Forgets everything sync knew of a cloud: ledger, queue, parked records and uid lists. */
  public fun reset(): QueryResult<Long> = transactionWithResult {
    // All five deletes run in one transaction, so a failure in any of them rolls back the rest.
    // The value returned is that of the last statement, the sync_ignore delete.
    write(CHANGE, "DELETE FROM sync_change")
    write(RECORD, "DELETE FROM sync_record")
    write(PARKED, "DELETE FROM sync_parked")
    write(arrayOf("sync_deleted"), "DELETE FROM sync_deleted")
    write(arrayOf("sync_ignore"), "DELETE FROM sync_ignore")
  }

  // --- meetings, segments and speakers --------------------------------------

  public fun meetingIdByUid(uid: String): Query<Long> = select("Sync.sq:meetingIdByUid",
      arrayOf("meeting"), "SELECT id FROM meeting WHERE uid = ?", 1, { bindString(0, uid) },
      ::count)

  /**
   * The mapper's index order must match both this column list and the Meeting constructor. uid
   * comes last, at index 19, and may be null.
   */
  public fun meetingByUid(uid: String): Query<Meeting> = select("Sync.sq:meetingByUid",
      arrayOf("meeting"), """
      |SELECT id, title, started_at, ended_at, duration_ms, language, status, speaker_count,
      |    consent_status, consent_request_seq, consent_response_seqs, consent_reason, consent_model,
      |    consent_manual, consent_checked_at, context, end_reason, type_id, prep, uid
      |FROM meeting WHERE uid = ?
      """.trimMargin(), 1, { bindString(0, uid) }) { cursor ->
    Meeting(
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
   * The consent columns, among others, are not in this insert, so a meeting created from sync gets
   * whatever defaults the table gives them.
   */
  public fun insertMeeting(
    uid: String,
    title: String?,
    started_at: Long,
    ended_at: Long?,
    duration_ms: Long?,
    language: String,
    status: String,
    speaker_count: Long?,
    context: String?,
    end_reason: String?,
    type_id: String?,
    prep: String?,
  ): QueryResult<Long> = write(MEETING, """
      |INSERT INTO meeting(uid, title, started_at, ended_at, duration_ms, language, status,
      |    speaker_count, context, end_reason, type_id, prep)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    bindString(0, uid)
    bindString(1, title)
    bindLong(2, started_at)
    bindLong(3, ended_at)
    bindLong(4, duration_ms)
    bindString(5, language)
    bindString(6, status)
    bindLong(7, speaker_count)
    bindString(8, context)
    bindString(9, end_reason)
    bindString(10, type_id)
    bindString(11, prep)
  }

  /**
   * Takes the same fields as insertMeeting except uid, which moves to the last placeholder to feed
   * the WHERE. An unknown uid updates no row.
   */
  public fun updateMeeting(
    title: String?,
    started_at: Long,
    ended_at: Long?,
    duration_ms: Long?,
    language: String,
    status: String,
    speaker_count: Long?,
    context: String?,
    end_reason: String?,
    type_id: String?,
    prep: String?,
    uid: String,
  ): QueryResult<Long> = write(MEETING, """
      |UPDATE meeting SET title = ?, started_at = ?, ended_at = ?, duration_ms = ?, language = ?,
      |    status = ?, speaker_count = ?, context = ?, end_reason = ?, type_id = ?, prep = ?
      |WHERE uid = ?
      """.trimMargin(), 12) {
    bindString(0, title)
    bindLong(1, started_at)
    bindLong(2, ended_at)
    bindLong(3, duration_ms)
    bindString(4, language)
    bindString(5, status)
    bindLong(6, speaker_count)
    bindString(7, context)
    bindString(8, end_reason)
    bindString(9, type_id)
    bindString(10, prep)
    bindString(11, uid)
  }

  /** The meeting's rows in other tables go with it through their cascades. */
  public fun deleteMeetingByUid(uid: String): QueryResult<Long> = write(MEETING + CASCADE,
      "DELETE FROM meeting WHERE uid = ?", 1) {
    // MEETING + CASCADE lists segment, speaker, note and the other tables whose rows go with the
    // meeting.
    bindString(0, uid)
  }

  /**
   * Ordered by seq. Sync refers to segments by meeting and seq, as segmentIdBySeq and
   * deleteSegmentsOutside do, not by local id.
   */
  public fun segmentsBySeq(meeting_id: Long): Query<Segment> = select("Sync.sq:segmentsBySeq",
      arrayOf("segment"), """
      |SELECT id, meeting_id, seq, start_ms, end_ms, text, words_json, speaker_id, speaker_source,
      |    source, original_text, edited_model
      |FROM segment WHERE meeting_id = ? ORDER BY seq
      """.trimMargin(), 1, { bindLong(0, meeting_id) }) { cursor ->
    Segment(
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
   * Maps a meeting id and a seq back to a local segment id, such as the segment_id that insertNote
   * takes. There is no row when that seq is absent.
   */
  public fun segmentIdBySeq(meeting_id: Long, seq: Long): Query<Long> = select(
      "Sync.sq:segmentIdBySeq", arrayOf("segment"),
      "SELECT id FROM segment WHERE meeting_id = ? AND seq = ?", 2, {
    bindLong(0, meeting_id)
    bindLong(1, seq)
  }, ::count)

  /** Deletes the meeting's segments with a seq in [from, to] that is not in [keep]. */
  public fun deleteSegmentsOutside(
    meeting_id: Long,
    from: Long,
    to: Long,
    keep: Collection<Long>,
  ): QueryResult<Long> = write(SEGMENT, """
      |DELETE FROM segment
      |WHERE meeting_id = ? AND seq BETWEEN ? AND ? AND seq NOT IN ${createArguments(keep.size)}
      """.trimMargin(), 3 + keep.size) {
    bindLong(0, meeting_id)
    bindLong(1, from)
    bindLong(2, to)
    // keep fills the placeholders from index 3 on. With from 1, to 9 and keep [4, 7], five values
    // are bound, and seqs 1, 2, 3, 5, 6, 8 and 9 of the meeting are deleted. Seqs outside 1 to 9
    // stay.
    keep.forEachIndexed { index, seq -> bindLong(3 + index, seq) }
  }

  /**
   * Leaves meeting_id, seq, original_text and edited_model alone; setSegmentEdit writes the last
   * two. SEGMENT names segment_fts as well as segment.
   */
  public fun updateSegment(
    start_ms: Long,
    end_ms: Long,
    text: String,
    words_json: String,
    speaker_id: Long?,
    speaker_source: String?,
    source: String,
    id: Long,
  ): QueryResult<Long> = write(SEGMENT, """
      |UPDATE segment SET start_ms = ?, end_ms = ?, text = ?, words_json = ?, speaker_id = ?,
      |    speaker_source = ?, source = ?
      |WHERE id = ?
      """.trimMargin(), 8) {
    bindLong(0, start_ms)
    bindLong(1, end_ms)
    bindString(2, text)
    bindString(3, words_json)
    bindLong(4, speaker_id)
    bindString(5, speaker_source)
    bindString(6, source)
    bindLong(7, id)
  }

  /**
   * Passing null for both values clears the edit columns.
   */
  public fun setSegmentEdit(
    original_text: String?,
    edited_model: String?,
    id: Long,
  ): QueryResult<Long> = write(SEGMENT,
      "UPDATE segment SET original_text = ?, edited_model = ? WHERE id = ?", 3) {
    bindString(0, original_text)
    bindString(1, edited_model)
    bindLong(2, id)
  }

  /** The first speaker of the meeting with this ordinal. */
  public fun speakerIdByOrdinal(meeting_id: Long, ordinal: Long): Query<Long> = select(
      "Sync.sq:speakerIdByOrdinal", arrayOf("speaker"),
      "SELECT id FROM speaker WHERE meeting_id = ? AND ordinal = ? ORDER BY id LIMIT 1", 2, {
    bindLong(0, meeting_id)
    bindLong(1, ordinal)
  }, ::count)

  /**
   * Addresses the speaker by local id, such as one returned by speakerIdByOrdinal.
   */
  public fun setSpeakerColor(color_index: Long, id: Long): QueryResult<Long> = write(SPEAKER,
      "UPDATE speaker SET color_index = ? WHERE id = ?", 2) {
    bindLong(0, color_index)
    bindLong(1, id)
  }

  /**
   * A null label clears the name.
   */
  public fun setSpeakerName(label: String?, id: Long): QueryResult<Long> = write(SPEAKER,
      "UPDATE speaker SET label = ? WHERE id = ?", 2) {
    bindString(0, label)
    bindLong(1, id)
  }

  /** Deletes the meeting's speakers whose ordinal is not in [ordinals]. */
  public fun deleteSpeakersOutside(meeting_id: Long, ordinals: Collection<Long>): QueryResult<Long> =
      write(SPEAKER + "segment", """
      |DELETE FROM speaker WHERE meeting_id = ? AND ordinal NOT IN ${createArguments(ordinals.size)}
      """.trimMargin(), 1 + ordinals.size) {
    bindLong(0, meeting_id)
    // ordinals fill the placeholders from index 1. With ordinals [0, 2], any speaker of that
    // meeting with ordinal 1 or 3 is deleted. segment is named alongside the speaker tables
    // because this delete is listed as changing it.
    ordinals.forEachIndexed { index, ordinal -> bindLong(1 + index, ordinal) }
  }

  // --- notes and messages --------------------------------------------------

  public fun noteUidsOfMeeting(meeting_id: Long): Query<String> = select(
      "Sync.sq:noteUidsOfMeeting", arrayOf("note"),
      "SELECT uid FROM note WHERE meeting_id = ? AND uid IS NOT NULL", 1,
      { bindLong(0, meeting_id) }, ::text)

  /**
   * Gives the uids of one meeting's messages by its local id. Messages without a uid are left out.
   */
  public fun messageUidsOfMeeting(meeting_id: Long): Query<String> = select(
      "Sync.sq:messageUidsOfMeeting", arrayOf("assistant_message"),
      "SELECT uid FROM assistant_message WHERE meeting_id = ? AND uid IS NOT NULL", 1,
      { bindLong(0, meeting_id) }, ::text)

  /** The note with its meeting's uid and status and the seq of the segment it quotes. */
  public fun noteByUid(uid: String): Query<NoteByUid> = select("Sync.sq:noteByUid",
      arrayOf("note", "meeting", "segment"), """
      |SELECT n.id, n.meeting_id, n.text, n.anchor_ms, n.segment_id, n.quote, n.created_at,
      |    n.updated_at, n.uid, m.uid, m.status, s.seq
      |FROM note n
      |JOIN meeting m ON m.id = n.meeting_id
      |LEFT JOIN segment s ON s.id = n.segment_id
      |WHERE n.uid = ?
      """.trimMargin(), 1, { bindString(0, uid) }) { cursor ->
    NoteByUid(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3),
      cursor.getLong(4),
      cursor.getString(5),
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getString(8),
      cursor.getString(9),
      cursor.getString(10)!!,
      cursor.getLong(11)
    )
  }

  /**
   * Takes local ids, not uids: meeting_id comes from a lookup such as meetingIdByUid and
   * segment_id from segmentIdBySeq. The meeting therefore has to be found locally before the note
   * can be inserted.
   */
  public fun insertNote(
    uid: String,
    meeting_id: Long,
    text: String,
    anchor_ms: Long?,
    segment_id: Long?,
    quote: String?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> = write(NOTE, """
      |INSERT INTO note(uid, meeting_id, text, anchor_ms, segment_id, quote, created_at, updated_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 8) {
    bindString(0, uid)
    bindLong(1, meeting_id)
    bindString(2, text)
    bindLong(3, anchor_ms)
    bindLong(4, segment_id)
    bindString(5, quote)
    bindLong(6, created_at)
    bindLong(7, updated_at)
  }

  /**
   * meeting_id is not updated, so a note stays with the meeting it was inserted under. created_at
   * is overwritten along with updated_at.
   */
  public fun updateNote(
    text: String,
    anchor_ms: Long?,
    segment_id: Long?,
    quote: String?,
    created_at: Long,
    updated_at: Long,
    uid: String,
  ): QueryResult<Long> = write(NOTE, """
      |UPDATE note SET text = ?, anchor_ms = ?, segment_id = ?, quote = ?, created_at = ?, updated_at = ?
      |WHERE uid = ?
      """.trimMargin(), 7) {
    bindString(0, text)
    bindLong(1, anchor_ms)
    bindLong(2, segment_id)
    bindString(3, quote)
    bindLong(4, created_at)
    bindLong(5, updated_at)
    bindString(6, uid)
  }

  /**
   * Deletes by uid, so a note that has no uid cannot be removed this way.
   */
  public fun deleteNoteByUid(uid: String): QueryResult<Long> = write(NOTE,
      "DELETE FROM note WHERE uid = ?", 1) {
    bindString(0, uid)
  }

  /** The message with its meeting's uid and status. */
  public fun messageByUid(uid: String): Query<MessageByUid> = select("Sync.sq:messageByUid",
      arrayOf("assistant_message", "meeting"), """
      |SELECT a.id, a.meeting_id, a.anchor_ms, a.skill_id, a.skill_version, a.question,
      |    a.connection_id, a.provider_label, a.model, a.content_text, a.content_json, a.status,
      |    a.error, a.input_tokens, a.output_tokens, a.created_at, a.code, a.title, a.uid, m.uid,
      |    m.status
      |FROM assistant_message a
      |JOIN meeting m ON m.id = a.meeting_id
      |WHERE a.uid = ?
      """.trimMargin(), 1, { bindString(0, uid) }) { cursor ->
    MessageByUid(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6),
      cursor.getString(7)!!,
      cursor.getString(8)!!,
      cursor.getString(9)!!,
      cursor.getString(10),
      cursor.getString(11)!!,
      cursor.getString(12),
      cursor.getLong(13),
      cursor.getLong(14),
      cursor.getLong(15)!!,
      cursor.getLong(16)!!,
      cursor.getString(17),
      cursor.getString(18),
      cursor.getString(19),
      cursor.getString(20)!!
    )
  }

  /** A message that arrives from sync has no local connection. */
  public fun insertMessage(
    uid: String,
    meeting_id: Long,
    anchor_ms: Long,
    skill_id: String,
    skill_version: Long,
    question: String?,
    provider_label: String,
    model: String,
    content_text: String,
    content_json: String?,
    status: String,
    error: String?,
    input_tokens: Long?,
    output_tokens: Long?,
    created_at: Long,
    code: Long,
    title: String?,
  ): QueryResult<Long> = write(MESSAGE, """
      |INSERT INTO assistant_message(uid, meeting_id, anchor_ms, skill_id, skill_version, question,
      |    provider_label, model, content_text, content_json, status, error, input_tokens,
      |    output_tokens, created_at, code, title)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 17) {
    // uid comes first in the bind order here but last in updateMessage, where it feeds the WHERE.
    bindString(0, uid)
    bindLong(1, meeting_id)
    bindLong(2, anchor_ms)
    bindString(3, skill_id)
    bindLong(4, skill_version)
    bindString(5, question)
    bindString(6, provider_label)
    bindString(7, model)
    bindString(8, content_text)
    bindString(9, content_json)
    bindString(10, status)
    bindString(11, error)
    bindLong(12, input_tokens)
    bindLong(13, output_tokens)
    bindLong(14, created_at)
    bindLong(15, code)
    bindString(16, title)
  }

  /**
   * connection_id and meeting_id are not in the SET list, so an update from sync keeps the
   * message's local connection and meeting.
   */
  public fun updateMessage(
    anchor_ms: Long,
    skill_id: String,
    skill_version: Long,
    question: String?,
    provider_label: String,
    model: String,
    content_text: String,
    content_json: String?,
    status: String,
    error: String?,
    input_tokens: Long?,
    output_tokens: Long?,
    created_at: Long,
    code: Long,
    title: String?,
    uid: String,
  ): QueryResult<Long> = write(MESSAGE, """
      |UPDATE assistant_message SET anchor_ms = ?, skill_id = ?, skill_version = ?, question = ?,
      |    provider_label = ?, model = ?, content_text = ?, content_json = ?, status = ?, error = ?,
      |    input_tokens = ?, output_tokens = ?, created_at = ?, code = ?, title = ?
      |WHERE uid = ?
      """.trimMargin(), 16) {
    bindLong(0, anchor_ms)
    bindString(1, skill_id)
    bindLong(2, skill_version)
    bindString(3, question)
    bindString(4, provider_label)
    bindString(5, model)
    bindString(6, content_text)
    bindString(7, content_json)
    bindString(8, status)
    bindString(9, error)
    bindLong(10, input_tokens)
    bindLong(11, output_tokens)
    bindLong(12, created_at)
    bindLong(13, code)
    bindString(14, title)
    bindString(15, uid)
  }

  /**
   * chat_file is named with the message tables because this delete is listed as changing it too.
   */
  public fun deleteMessageByUid(uid: String): QueryResult<Long> = write(MESSAGE + "chat_file",
      "DELETE FROM assistant_message WHERE uid = ?", 1) {
    bindString(0, uid)
  }

  // --- agents --------------------------------------------------------------

  public fun agentByUid(uid: String): Query<Agent> = select("Sync.sq:agentByUid",
      arrayOf("agent"), "SELECT ${AgentQueries.COLUMNS} FROM agent WHERE uid = ?", 1,
      { bindString(0, uid) }, AgentQueries::agent)

  /** How many agents other than [uid] use [command]. */
  public fun commandTaken(command: String, uid: String): Query<Long> = select(
      "Sync.sq:commandTaken", arrayOf("agent"),
      "SELECT count(*) FROM agent WHERE command = ? AND (uid IS NULL OR uid != ?)", 2, {
    // The uid IS NULL test is needed because uid != ? is NULL, not true, for agents without a uid.
    // With agent A (no uid) and agent B (uid u1) both using command x, commandTaken(x, u1) counts
    // A and returns 1.
    bindString(0, command)
    bindString(1, uid)
  }, ::count)

  /** An agent that arrives from sync has no local connection or model. */
  public fun insertAgent(
    uid: String,
    name: String,
    description: String,
    instructions: String,
    command: String?,
    scope: String,
    max_output_tokens: Long,
    enabled: Long,
    version: Long,
    created_at: Long,
    updated_at: Long,
    trigger_text: String,
    automatic: Long,
  ): QueryResult<Long> = write(AGENT, """
      |INSERT INTO agent(uid, name, description, instructions, command, scope, max_output_tokens,
      |    enabled, version, created_at, updated_at, trigger_text, automatic)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 13) {
    bindString(0, uid)
    bindString(1, name)
    bindString(2, description)
    bindString(3, instructions)
    bindString(4, command)
    bindString(5, scope)
    bindLong(6, max_output_tokens)
    bindLong(7, enabled)
    bindLong(8, version)
    bindLong(9, created_at)
    bindLong(10, updated_at)
    bindString(11, trigger_text)
    bindLong(12, automatic)
  }

  /**
   * Any agent column not listed here keeps its local value; these are the same columns that
   * insertAgent leaves out.
   */
  public fun updateAgent(
    name: String,
    description: String,
    instructions: String,
    command: String?,
    scope: String,
    max_output_tokens: Long,
    enabled: Long,
    version: Long,
    created_at: Long,
    updated_at: Long,
    trigger_text: String,
    automatic: Long,
    uid: String,
  ): QueryResult<Long> = write(AGENT, """
      |UPDATE agent SET name = ?, description = ?, instructions = ?, command = ?, scope = ?,
      |    max_output_tokens = ?, enabled = ?, version = ?, created_at = ?, updated_at = ?,
      |    trigger_text = ?, automatic = ?
      |WHERE uid = ?
      """.trimMargin(), 13) {
    bindString(0, name)
    bindString(1, description)
    bindString(2, instructions)
    bindString(3, command)
    bindString(4, scope)
    bindLong(5, max_output_tokens)
    bindLong(6, enabled)
    bindLong(7, version)
    bindLong(8, created_at)
    bindLong(9, updated_at)
    bindString(10, trigger_text)
    bindLong(11, automatic)
    bindString(12, uid)
  }

  /**
   * Agents with a null uid cannot be reached through this delete or the other by-uid writes.
   */
  public fun deleteAgentByUid(uid: String): QueryResult<Long> = write(AGENT,
      "DELETE FROM agent WHERE uid = ?", 1) {
    bindString(0, uid)
  }

  // --- groups --------------------------------------------------------------

  public fun groupByUid(uid: String): Query<Meeting_group> = select("Sync.sq:groupByUid",
      arrayOf("meeting_group"), """
      |SELECT id, name, color_index, sort_order, collapsed, created_at, uid, parent_id, private_numbers
      |FROM meeting_group WHERE uid = ?
      """.trimMargin(), 1, { bindString(0, uid) }) { cursor ->
    Meeting_group(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8)!!
    )
  }

  /**
   * Turns a group uid into its local id, the form that insertGroup takes for parent_id and
   * setGroupType takes for group_id.
   */
  public fun groupIdByUid(uid: String): Query<Long> = select("Sync.sq:groupIdByUid",
      arrayOf("meeting_group"), "SELECT id FROM meeting_group WHERE uid = ?", 1,
      { bindString(0, uid) }, ::count)

  /**
   * The uid is wrapped because it may be null. No row means there is no such group, while a row
   * holding null means the group exists without a uid.
   */
  public fun groupUidById(id: Long): Query<GroupUidById> = select("Sync.sq:groupUidById",
      arrayOf("meeting_group"), "SELECT uid FROM meeting_group WHERE id = ?", 1,
      { bindLong(0, id) }) { cursor -> GroupUidById(cursor.getString(0)) }

  /**
   * Returns one row per membership row of the meeting, and none when it belongs to no group. uid
   * may be null, as in groupUidById.
   */
  public fun groupUidOfMeeting(meeting_id: Long): Query<GroupUidOfMeeting> = select(
      "Sync.sq:groupUidOfMeeting", arrayOf("meeting_group", "meeting_group_member"), """
      |SELECT g.uid FROM meeting_group_member m JOIN meeting_group g ON g.id = m.group_id
      |WHERE m.meeting_id = ?
      """.trimMargin(), 1, { bindLong(0, meeting_id) }) { cursor ->
    GroupUidOfMeeting(cursor.getString(0))
  }

  /**
   * Returns every group's id with its parent_id, which is null at the top level. There is no ORDER
   * BY, so the rows come in no fixed order.
   */
  public fun groupParents(): Query<GroupParents> = select("Sync.sq:groupParents",
      arrayOf("meeting_group"), "SELECT id, parent_id FROM meeting_group") { cursor ->
    GroupParents(cursor.getLong(0)!!, cursor.getLong(1))
  }

  /** The meeting types that default to the group [uid]. */
  public fun typesOfGroup(uid: String): Query<String> = select("Sync.sq:typesOfGroup",
      arrayOf("meeting_type_group", "meeting_group"), """
      |SELECT t.type_id FROM meeting_type_group t JOIN meeting_group g ON g.id = t.group_id
      |WHERE g.uid = ? ORDER BY t.type_id
      """.trimMargin(), 1, { bindString(0, uid) }, ::text)

  /**
   * parent_id is a local id, such as one from groupIdByUid. collapsed and private_numbers are not
   * written here.
   */
  public fun insertGroup(
    uid: String,
    name: String,
    color_index: Long?,
    sort_order: Long,
    created_at: Long,
    parent_id: Long?,
  ): QueryResult<Long> = write(GROUP, """
      |INSERT INTO meeting_group(uid, name, color_index, sort_order, created_at, parent_id)
      |VALUES (?, ?, ?, ?, ?, ?)
      """.trimMargin(), 6) {
    bindString(0, uid)
    bindString(1, name)
    bindLong(2, color_index)
    bindLong(3, sort_order)
    bindLong(4, created_at)
    bindLong(5, parent_id)
  }

  /**
   * Leaves collapsed and private_numbers alone; setGroupPrivateNumbers writes the latter by uid.
   */
  public fun updateGroup(
    name: String,
    color_index: Long?,
    sort_order: Long,
    created_at: Long,
    parent_id: Long?,
    uid: String,
  ): QueryResult<Long> = write(GROUP, """
      |UPDATE meeting_group SET name = ?, color_index = ?, sort_order = ?, created_at = ?,
      |    parent_id = ?
      |WHERE uid = ?
      """.trimMargin(), 6) {
    bindString(0, name)
    bindLong(1, color_index)
    bindLong(2, sort_order)
    bindLong(3, created_at)
    bindLong(4, parent_id)
    bindString(5, uid)
  }

  public fun setGroupPrivateNumbers(private_numbers: Long, uid: String): QueryResult<Long> =
      write(GROUP, "UPDATE meeting_group SET private_numbers = ? WHERE uid = ?", 2) {
    bindLong(0, private_numbers)
    bindString(1, uid)
  }

  /** The group's contents and memory go with it; its subgroups move to the top level. */
  public fun deleteGroupByUid(uid: String): QueryResult<Long> = write(GROUP + GROUP_CASCADE,
      "DELETE FROM meeting_group WHERE uid = ?", 1) {
    bindString(0, uid)
  }

  /** Makes the meeting type [type_id] default to [group_id]. */
  public fun setGroupType(type_id: String, group_id: Long): QueryResult<Long> = write(
      arrayOf("meeting_type_group"),
      "INSERT OR REPLACE INTO meeting_type_group(type_id, group_id) VALUES (?, ?)", 2) {
    // A row that conflicts with an existing one replaces it rather than failing.
    bindString(0, type_id)
    bindLong(1, group_id)
  }

  /** Removes the group's meeting types that are not in [types]. */
  public fun clearGroupTypesOutside(group_id: Long, types: Collection<String>): QueryResult<Long> =
      write(arrayOf("meeting_type_group"), """
      |DELETE FROM meeting_type_group WHERE group_id = ? AND type_id NOT IN ${createArguments(types.size)}
      """.trimMargin(), 1 + types.size) {
    bindLong(0, group_id)
    // types fill the placeholders from index 1. With types [a, b], three values are bound in all,
    // and the group keeps those two types and loses every other type row.
    types.forEachIndexed { index, type -> bindString(1 + index, type) }
  }

  /**
   * The table arrays are joined with + where one write changes more than one set, as in MEETING +
   * CASCADE.
   */
  private companion object {
    private val RECORD = arrayOf("sync_record")
    private val CHANGE = arrayOf("sync_change")
    private val PARKED = arrayOf("sync_parked")

    // The synced tables' triggers queue into sync_change, so their writes notify it too.
    private val MEETING = arrayOf("meeting", "sync_change")
    /**
     * deleteMeetingByUid names these together with MEETING, so a table that gains a cascade from
     * meeting belongs in this list.
     */
    private val CASCADE = arrayOf("segment", "segment_fts", "speaker", "note", "assistant_message",
        "chat_file", "meeting_group_member", "interview_plan", "egress_log")
    /**
     * segment_fts sits beside segment, so every segment write also lists the search table.
     */
    private val SEGMENT = arrayOf("segment", "segment_fts", "sync_change")
    private val SPEAKER = arrayOf("speaker", "sync_change")
    private val NOTE = arrayOf("note", "sync_change")
    private val MESSAGE = arrayOf("assistant_message", "sync_change")
    private val AGENT = arrayOf("agent", "sync_change")
    private val GROUP = arrayOf("meeting_group", "sync_change")
    /**
     * deleteGroupByUid adds these to GROUP; page is among the tables this delete is listed as
     * changing.
     */
    private val GROUP_CASCADE = arrayOf("meeting_group_member", "meeting_type_group",
        "folder_memory", "folder_memory_version", "page")

    /**
     * Its order fixes the indices that syncRecord reads; for example, system_fields is at 5 and
     * state at 6.
     */
    private const val RECORD_COLUMNS: String =
        "name, type, local_key, parent, keys, system_fields, state"

    /**
     * parent and system_fields may be null, and any other NULL throws through !!.
     */
    private fun syncRecord(cursor: SqlCursor): Sync_record = Sync_record(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getBytes(5),
      cursor.getLong(6)!!
    )

    /** The first column as a number: a count or an id. */
    private fun count(cursor: SqlCursor): Long = cursor.getLong(0)!!

    /**
     * noteUidsOfMeeting and messageUidsOfMeeting filter on uid IS NOT NULL, so this !! does not
     * meet a NULL from them.
     */
    private fun text(cursor: SqlCursor): String = cursor.getString(0)!!
  }
}
