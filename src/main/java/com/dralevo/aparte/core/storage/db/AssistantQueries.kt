/*
 * Stores the assistant cards of meetings in assistant_message. insert creates a card, and lastId,
 * called next on the same connection, gives its id. setText replaces the card's text as a whole.
 * complete writes the final text together with status, error and token counts. restart resets a
 * card for another run. failStreaming moves every card in one status to another in a single
 * statement, and changes then reports how many rows it touched. Every write notifies
 * assistant_message and sync_change, so queries from forMeeting and byId re-run, and both map rows
 * through message.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AssistantQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /**
   * A meeting's cards in the order they sit on its timeline.
   */
  public fun forMeeting(meeting_id: Long): Query<Assistant_message> = select(
      "Assistant.sq:forMeeting", arrayOf("assistant_message"),
      "SELECT $COLUMNS FROM assistant_message WHERE meeting_id = ? ORDER BY anchor_ms, id", 1,
      { bindLong(0, meeting_id) }, ::message)

  /**
   * This query listens to assistant_message only, so a write that names chat_file alone does not
   * re-run it.
   */
  public fun byId(id: Long): Query<Assistant_message> = select("Assistant.sq:byId",
      arrayOf("assistant_message"), "SELECT $COLUMNS FROM assistant_message WHERE id = ?", 1,
      { bindLong(0, id) }, ::message)

  /**
   * last_insert_rowid() is per connection: run it right after insert, in the same transaction.
   */
  public fun lastId(): ExecutableQuery<Long> = select("Assistant.sq:lastId", emptyArray(),
      "SELECT last_insert_rowid()") { cursor -> cursor.getLong(0)!! }

  /**
   * Rows the last INSERT, UPDATE or DELETE on this connection changed.
   */
  public fun changes(): ExecutableQuery<Long> = select("Assistant.sq:changes", emptyArray(),
      "SELECT changes()") { cursor -> cursor.getLong(0)!! }

  /**
   * content_text, content_json, error and the token counts are left out of the column list, so
   * they take the table's defaults. message reads content_text with !!, so that column's default
   * must not be NULL.
   */
  public fun insert(
    meeting_id: Long,
    anchor_ms: Long,
    skill_id: String,
    skill_version: Long,
    question: String?,
    connection_id: Long?,
    provider_label: String,
    model: String,
    status: String,
    created_at: Long,
    code: Long,
    title: String?,
  ): QueryResult<Long> = write(TABLES, """
      |INSERT INTO assistant_message(meeting_id, anchor_ms, skill_id, skill_version, question,
      |    connection_id, provider_label, model, status, created_at, code, title)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    // question, connection_id and title are nullable and bind as SQL NULL when absent.
    bindLong(0, meeting_id)
    bindLong(1, anchor_ms)
    bindString(2, skill_id)
    bindLong(3, skill_version)
    bindString(4, question)
    bindLong(5, connection_id)
    bindString(6, provider_label)
    bindString(7, model)
    bindString(8, status)
    bindLong(9, created_at)
    bindLong(10, code)
    bindString(11, title)
  }

  /**
   * The answer, its error and its token counts are cleared for the new run; question, anchor and
   * title stay.
   */
  public fun restart(
    skill_version: Long,
    connection_id: Long?,
    provider_label: String,
    model: String,
    status: String,
    id: Long,
  ): QueryResult<Long> = write(TABLES, """
      |UPDATE assistant_message SET skill_version = ?, connection_id = ?, provider_label = ?,
      |    model = ?, status = ?, content_text = '', content_json = NULL, error = NULL,
      |    input_tokens = NULL, output_tokens = NULL
      |WHERE id = ?
      """.trimMargin(), 6) {
    // The SQL resets content_text to an empty string rather than NULL, because message reads that
    // column with !!.
    bindLong(0, skill_version)
    bindLong(1, connection_id)
    bindString(2, provider_label)
    bindString(3, model)
    bindString(4, status)
    bindLong(5, id)
  }

  /**
   * Only content_text changes; status stays as it was. Outside a transaction, each call notifies
   * listeners, so every call makes forMeeting queries re-run.
   */
  public fun setText(content_text: String, id: Long): QueryResult<Long> = write(TABLES,
      "UPDATE assistant_message SET content_text = ? WHERE id = ?", 2) {
    bindString(0, content_text)
    bindLong(1, id)
  }

  public fun complete(
    content_text: String,
    content_json: String?,
    status: String,
    error: String?,
    input_tokens: Long?,
    output_tokens: Long?,
    id: Long,
  ): QueryResult<Long> = write(TABLES, """
      |UPDATE assistant_message SET content_text = ?, content_json = ?, status = ?, error = ?,
      |    input_tokens = ?, output_tokens = ?
      |WHERE id = ?
      """.trimMargin(), 7) {
    // Each nullable field is written as given. Passing null clears a value left by an earlier run,
    // for example an old error or old token counts.
    bindString(0, content_text)
    bindString(1, content_json)
    bindString(2, status)
    bindString(3, error)
    bindLong(4, input_tokens)
    bindLong(5, output_tokens)
    bindLong(6, id)
  }

  /**
   * Moves every card in status [from] to [status] with [error].
   */
  public fun failStreaming(
    status: String,
    error: String,
    from: String,
  ): QueryResult<Long> = write(TABLES,
      "UPDATE assistant_message SET status = ?, error = ? WHERE status = ?", 3) {
    // The statement has no meeting filter, so it applies across all meetings. Calling changes()
    // right afterwards gives the number of cards moved. If status equals from, the rows keep their
    // status but still get the new error.
    bindString(0, status)
    bindString(1, error)
    bindString(2, from)
  }

  /**
   * TABLES + "chat_file" builds a new array on each call, so listeners of chat_file are notified
   * as well as those of assistant_message and sync_change.
   */
  public fun delete(id: Long): QueryResult<Long> = write(TABLES + "chat_file",
      "DELETE FROM assistant_message WHERE id = ?", 1) {
    bindLong(0, id)
  }

  private companion object {
    // The sync triggers on assistant_message queue into sync_change.
    private val TABLES = arrayOf("assistant_message", "sync_change")

    /**
     * The 19 columns here match cursor indexes 0 to 18 in message. uid is the last one.
     */
    private const val COLUMNS: String =
        "id, meeting_id, anchor_ms, skill_id, skill_version, question, connection_id, " +
        "provider_label, model, content_text, content_json, status, error, input_tokens, " +
        "output_tokens, created_at, code, title, uid"

    /**
     * The columns read without !! are question, connection_id, content_json, error, both token
     * counts, title and uid. insert, restart or complete can leave each of these NULL.
     */
    private fun message(cursor: SqlCursor): Assistant_message = Assistant_message(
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
      cursor.getString(18)
    )
  }
}
