/*
 * Appends log rows that record one outgoing send each, with its sizes, token counts, redactions
 * and kind. The rows are read back newest first in three ways: capped, capped within one kind, or
 * every row of one meeting. All reads share COLUMNS and the entry mapper, so the select order and
 * the mapper's indices must change together.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class EgressQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /** The newest [limit] rows, newest first. */
  public fun recent(limit: Long): Query<Egress_log> = select("Egress.sq:recent",
      arrayOf("egress_log"), "SELECT $COLUMNS FROM egress_log ORDER BY created_at DESC, id DESC LIMIT ?",
      1, { bindLong(0, limit) }, ::entry)

  /** The newest [limit] rows of one kind, newest first. */
  public fun recentOf(kind: String, limit: Long): Query<Egress_log> = select(
      "Egress.sq:recentOf", arrayOf("egress_log"),
      "SELECT $COLUMNS FROM egress_log WHERE kind = ? ORDER BY created_at DESC, id DESC LIMIT ?", 2,
      {
        // Rows are ordered by created_at and then by id descending, so of two rows with the same
        // time, the one with the larger id comes first. A negative limit means no limit in SQLite.
        bindString(0, kind)
        bindLong(1, limit)
      }, ::entry)

  /** Every row of one meeting, newest first, with no cap. */
  public fun forMeeting(meeting_id: Long): Query<Egress_log> = select("Egress.sq:forMeeting",
      arrayOf("egress_log"),
      "SELECT $COLUMNS FROM egress_log WHERE meeting_id = ? ORDER BY created_at DESC, id DESC", 1,
      { bindLong(0, meeting_id) }, ::entry)

  /**
   * meeting_id may be null. Such rows show up in recent and recentOf but never in forMeeting,
   * because its WHERE meeting_id = ? with a bound number cannot match NULL. Sixteen placeholders
   * bind indices 0 to 15 in column order.
   */
  public fun insert(
    connection_label: String,
    meeting_id: Long?,
    meeting_title: String,
    skill_id: String,
    model: String,
    chars_sent: Long,
    input_tokens: Long?,
    output_tokens: Long?,
    created_at: Long,
    context_chars: Long?,
    memory_chars: Long?,
    files_sent: Long?,
    redactions: String?,
    injections: String?,
    kind: String,
    detail: String?,
  ): QueryResult<Long> = write(arrayOf("egress_log"), """
      |INSERT INTO egress_log(connection_label, meeting_id, meeting_title, skill_id, model, chars_sent,
      |    input_tokens, output_tokens, created_at, context_chars, memory_chars, files_sent, redactions,
      |    injections, kind, detail)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 16) {
    bindString(0, connection_label)
    bindLong(1, meeting_id)
    bindString(2, meeting_title)
    bindString(3, skill_id)
    bindString(4, model)
    bindLong(5, chars_sent)
    bindLong(6, input_tokens)
    bindLong(7, output_tokens)
    bindLong(8, created_at)
    bindLong(9, context_chars)
    bindLong(10, memory_chars)
    bindLong(11, files_sent)
    bindString(12, redactions)
    bindString(13, injections)
    bindString(14, kind)
    bindString(15, detail)
  }

  private companion object {
    /**
     * id is first here but absent from the insert, so the mapper's index for a column is its
     * insert position plus one. For example, kind is 14 in the insert and 15 when read.
     */
    private const val COLUMNS: String =
        "id, connection_label, meeting_id, meeting_title, skill_id, model, chars_sent, " +
        "input_tokens, output_tokens, created_at, context_chars, memory_chars, files_sent, " +
        "redactions, injections, kind, detail"

    /**
     * The columns read with !! are id, connection_label, meeting_title, skill_id, model,
     * chars_sent, created_at and kind, and a NULL in any of them throws.
     */
    private fun entry(cursor: SqlCursor): Egress_log = Egress_log(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7),
      cursor.getLong(8),
      cursor.getLong(9)!!,
      cursor.getLong(10),
      cursor.getLong(11),
      cursor.getLong(12),
      cursor.getString(13),
      cursor.getString(14),
      cursor.getString(15)!!,
      cursor.getString(16)
    )
  }
}
