/*
 * Reads and writes the chat_file table through SQLDelight. Reads are lazy Query objects: each
 * inner query class runs its SELECT on every execute and hands cursor columns, by position, to a
 * mapper, and the overloads without a mapper build Chat_file or LabelsForMeeting rows. Those query
 * classes listen on the "chat_file" table, and every write method calls notifyQueries for that
 * table after the driver runs, so observers re-run. lastId returns last_insert_rowid(), which
 * SQLite keeps per connection, so it is meant to run right after insert on the same connection,
 * such as inside one transaction.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Extends TransacterImpl, which supplies both the transaction calls that can group insert with
 * lastId and the notifyQueries used by the write methods.
 */
public class ChatFileQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Passing null selects files that have no meeting, because ForMeetingQuery switches the
   * comparison to IS.
   */
  public fun forMeeting(meeting_id: Long?): Query<Chat_file> = forMeeting(meeting_id) {
      id, meeting_id_, message_id, chat, entry_key, name, kind, size, pages, read_pages, ocr_pages,
      hidden, cut, send_image, text, created_at ->
    Chat_file(
      id,
      meeting_id_,
      message_id,
      chat,
      entry_key,
      name,
      kind,
      size,
      pages,
      read_pages,
      ocr_pages,
      hidden,
      cut,
      send_image,
      text,
      created_at
    )
  }

  /**
   * Cursor indices 0 to 15 follow the column order of the SELECT in ForMeetingQuery. Columns read
   * with !! are ones the mapper types as non-null. meeting_id, message_id, entry_key, pages and
   * read_pages can pass null through.
   */
  public fun <T : Any> forMeeting(meeting_id: Long?, mapper: (
    id: Long,
    meeting_id: Long?,
    message_id: Long?,
    chat: String,
    entry_key: String?,
    name: String,
    kind: String,
    size: Long,
    pages: Long?,
    read_pages: Long?,
    ocr_pages: Long,
    hidden: Long,
    cut: Long,
    send_image: Long,
    text: String,
    created_at: Long,
  ) -> T): Query<T> = ForMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getLong(15)!!
    )
  }

  public fun labelsForMeeting(meeting_id: Long?): Query<LabelsForMeeting> =
      labelsForMeeting(meeting_id) { id, message_id, name, kind, pages, ocr_pages, hidden, cut,
      send_image ->
    LabelsForMeeting(
      id,
      message_id,
      name,
      kind,
      pages,
      ocr_pages,
      hidden,
      cut,
      send_image
    )
  }

  /**
   * Reads nine columns, leaving out chat, entry_key, size, read_pages, text and created_at.
   * Indices 0 to 8 follow the SELECT order in LabelsForMeetingQuery.
   */
  public fun <T : Any> labelsForMeeting(meeting_id: Long?, mapper: (
    id: Long,
    message_id: Long?,
    name: String,
    kind: String,
    pages: Long?,
    ocr_pages: Long,
    hidden: Long,
    cut: Long,
    send_image: Long,
  ) -> T): Query<T> = LabelsForMeetingQuery(meeting_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Returns only the chat's files that have no meeting, ordered by id. Rows tied to a meeting are
   * left out, even when their chat matches.
   */
  public fun forChat(chat: String): Query<Chat_file> = forChat(chat) { id, meeting_id, message_id,
      chat_, entry_key, name, kind, size, pages, read_pages, ocr_pages, hidden, cut, send_image,
      text, created_at ->
    Chat_file(
      id,
      meeting_id,
      message_id,
      chat_,
      entry_key,
      name,
      kind,
      size,
      pages,
      read_pages,
      ocr_pages,
      hidden,
      cut,
      send_image,
      text,
      created_at
    )
  }

  public fun <T : Any> forChat(chat: String, mapper: (
    id: Long,
    meeting_id: Long?,
    message_id: Long?,
    chat: String,
    entry_key: String?,
    name: String,
    kind: String,
    size: Long,
    pages: Long?,
    read_pages: Long?,
    ocr_pages: Long,
    hidden: Long,
    cut: Long,
    send_image: Long,
    text: String,
    created_at: Long,
  ) -> T): Query<T> = ForChatQuery(chat) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1),
      cursor.getLong(2),
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getString(5)!!,
      cursor.getString(6)!!,
      cursor.getLong(7)!!,
      cursor.getLong(8),
      cursor.getLong(9),
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getLong(13)!!,
      cursor.getString(14)!!,
      cursor.getLong(15)!!
    )
  }

  /**
   * last_insert_rowid() always yields an integer, and it is 0 when the connection has inserted
   * nothing, so the !! cannot fail.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(411008763, driver, "ChatFile.sq", "lastId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  public fun insert(
    meeting_id: Long?,
    message_id: Long?,
    chat: String,
    entry_key: String?,
    name: String,
    kind: String,
    size: Long,
    pages: Long?,
    read_pages: Long?,
    ocr_pages: Long,
    hidden: Long,
    cut: Long,
    send_image: Long,
    text: String,
    created_at: Long,
  ): QueryResult<Long> {
    // The 15 passed here must equal the number of ? placeholders. Values are bound in the same
    // order as the column list.
    val result = driver.execute(337113955, """
        |INSERT INTO chat_file(meeting_id, message_id, chat, entry_key, name, kind, size, pages, read_pages, ocr_pages, hidden, cut, send_image, text, created_at)
        |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """.trimMargin(), 15) {
          // SQLDelight binder indices start at 0, and each bind moves to the next placeholder.
          var parameterIndex = 0
          // A null meeting_id or message_id is bound as SQL NULL. That leaves the file unattached,
          // and forChat, clearChat and dropEntries act only on such rows.
          bindLong(parameterIndex++, meeting_id)
          bindLong(parameterIndex++, message_id)
          bindString(parameterIndex++, chat)
          bindString(parameterIndex++, entry_key)
          bindString(parameterIndex++, name)
          bindString(parameterIndex++, kind)
          bindLong(parameterIndex++, size)
          bindLong(parameterIndex++, pages)
          bindLong(parameterIndex++, read_pages)
          bindLong(parameterIndex++, ocr_pages)
          bindLong(parameterIndex++, hidden)
          bindLong(parameterIndex++, cut)
          bindLong(parameterIndex++, send_image)
          bindString(parameterIndex++, text)
          bindLong(parameterIndex++, created_at)
        }
    // Runs after the write, so listeners re-query and see the new row. The returned result is the
    // driver's affected-row count.
    notifyQueries(337113955) { emit ->
      emit("chat_file")
    }
    return result
  }

  public fun clearChat(chat: String): QueryResult<Long> {
    // Deletes only rows with no meeting. Files of the same chat that belong to a meeting survive.
    val result = driver.execute(441443931, """
        |DELETE FROM chat_file WHERE chat = ? AND meeting_id IS NULL
        """.trimMargin(), 1) {
          var parameterIndex = 0
          bindString(parameterIndex++, chat)
        }
    notifyQueries(441443931) { emit ->
      emit("chat_file")
    }
    return result
  }

  public fun dropEntries(chat: String, entry_key: Collection<String>): QueryResult<Long> {
    // Builds one placeholder per key, so for keys a and b the statement gets (?, ?) and 1 + 2 = 3
    // bound values.
    val entry_keyIndexes = createArguments(count = entry_key.size)
    // The identifier is null because the SQL text changes with the key count, so no single cached
    // statement fits. Rows whose key is in the collection are kept. Rows with a NULL entry_key are
    // deleted through the IS NULL test, because NOT IN on NULL would yield NULL and not match.
    val result = driver.execute(null, """
        |DELETE FROM chat_file WHERE chat = ? AND meeting_id IS NULL AND (entry_key IS NULL OR entry_key NOT IN $entry_keyIndexes)
        """.trimMargin(), 1 + entry_key.size) {
          var parameterIndex = 0
          bindString(parameterIndex++, chat)
          entry_key.forEach { bindString(parameterIndex++, it) }
        }
    // The notification uses a fixed identifier even though the execute above passed null.
    notifyQueries(-217859017) { emit ->
      emit("chat_file")
    }
    return result
  }

  private inner class ForMeetingQuery<out T : Any>(
    public val meeting_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Registers on the same table name that insert, clearChat and dropEntries emit, which is how
     * those writes reach this query's listeners.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("chat_file", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_file", listener = listener)
    }

    /**
     * Uses IS when meeting_id is null, because = NULL matches no row in SQL. The identifier is
     * null since the text varies. Ascending order puts rows with a NULL message_id first in
     * SQLite.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT chat_file.id, chat_file.meeting_id, chat_file.message_id, chat_file.chat, chat_file.entry_key, chat_file.name, chat_file.kind, chat_file.size, chat_file.pages, chat_file.read_pages, chat_file.ocr_pages, chat_file.hidden, chat_file.cut, chat_file.send_image, chat_file.text, chat_file.created_at FROM chat_file WHERE meeting_id ${ if (meeting_id == null) "IS" else "=" } ? ORDER BY message_id, id
    """
        .trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "ChatFile.sq:forMeeting"
  }

  private inner class LabelsForMeetingQuery<out T : Any>(
    public val meeting_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_file", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_file", listener = listener)
    }

    /**
     * Uses the same IS or = switch and the same ordering as ForMeetingQuery, so both reads return
     * a meeting's files in matching order.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """
    |SELECT id, message_id, name, kind, pages, ocr_pages, hidden, cut, send_image FROM chat_file WHERE meeting_id ${ if (meeting_id == null) "IS" else "=" } ? ORDER BY message_id, id
    """
        .trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "ChatFile.sq:labelsForMeeting"
  }

  private inner class ForChatQuery<out T : Any>(
    public val chat: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("chat_file", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("chat_file", listener = listener)
    }

    /**
     * The SQL text is constant here, so unlike the meeting queries it carries a fixed identifier
     * that lets the driver reuse the prepared statement.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-775230377, """
    |SELECT chat_file.id, chat_file.meeting_id, chat_file.message_id, chat_file.chat, chat_file.entry_key, chat_file.name, chat_file.kind, chat_file.size, chat_file.pages, chat_file.read_pages, chat_file.ocr_pages, chat_file.hidden, chat_file.cut, chat_file.send_image, chat_file.text, chat_file.created_at FROM chat_file WHERE chat = ? AND meeting_id IS NULL ORDER BY id
    """
        .trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, chat)
    }

    override fun toString(): String = "ChatFile.sq:forChat"
  }
}
