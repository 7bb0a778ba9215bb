/*
 * Keeps chat entries as JSON text in the note_chat table, each tied to a page id or, when the page
 * id is null, to one global thread. The reads return Query objects that listen on a table and
 * re-run when told it changed. Every write runs its SQL, then notifies "note_chat", so open
 * forPage and forEverything queries refresh. pageExists listens on "page" instead. A null page id
 * switches the SQL from = to IS, so one method serves both scopes.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class NoteChatQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Counts the pages with the given id.
   */
  public fun pageExists(id: Long): Query<Long> = PageExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the global (`page_id IS NULL`) thread in insertion order.
   */
  public fun forEverything(): Query<String> = Query(-318560836, arrayOf("note_chat"), driver,
      "NoteChat.sq", "forEverything", "SELECT entry_json FROM note_chat WHERE page_id IS NULL ORDER BY id") { cursor ->
    cursor.getString(0)!!
  }

  /**
   * Reads one page's thread, or the global thread when [page_id] is null.
   */
  public fun forPage(page_id: Long?): Query<String> = ForPageQuery(page_id) { cursor ->
    cursor.getString(0)!!
  }

  public fun insert(
    page_id: Long?,
    entry_json: String,
    created_at: Long,
  ): QueryResult<Long> {
    // Binding order must match the column list. A null page_id binds SQL NULL, which stores the
    // entry in the global thread.
    val result = driver.execute(94500185,
        """INSERT INTO note_chat(page_id, entry_json, created_at) VALUES (?, ?, ?)""", 3) {
          var parameterIndex = 0
          bindLong(parameterIndex++, page_id)
          bindString(parameterIndex++, entry_json)
          bindLong(parameterIndex++, created_at)
        }
    // Notify only after the row is written, so listeners that re-read see the new entry.
    notifyQueries(94500185) { emit ->
      emit("note_chat")
    }
    return result
  }

  /**
   * Wipes one page's thread, or the global thread when [page_id] is null.
   * `IS` is used for the null case, since `= NULL` never matches.
   */
  public fun clearPage(page_id: Long?): QueryResult<Long> {
    // No statement identifier is passed because the SQL text differs between the IS and = forms,
    // so no single prepared statement fits both.
    val result = driver.execute(null, """DELETE FROM note_chat WHERE page_id ${ if (page_id ==
        null) "IS" else "=" } ?""", 1) {
          var parameterIndex = 0
          bindLong(parameterIndex++, page_id)
        }
    // Emits the same "note_chat" key as insert, so both thread queries refresh after a wipe.
    notifyQueries(1_164_961_756) { emit ->
      emit("note_chat")
    }
    return result
  }

  /**
   * Deletes only global-thread rows and leaves page-scoped entries, the same rows as
   * clearPage(null).
   */
  public fun clearEverything(): QueryResult<Long> {
    val result = driver.execute(-890019264, """DELETE FROM note_chat WHERE page_id IS NULL""", 0)
    notifyQueries(-890019264) { emit ->
      emit("note_chat")
    }
    return result
  }

  private inner class PageExistsQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page", listener = listener)
    }

    /**
     * count(*) always yields exactly one row, so the non-null mapper in pageExists always has a
     * value. A missing page gives 0.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-903889301, """SELECT count(*) FROM page WHERE id = ?""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "NoteChat.sq:pageExists"
  }

  private inner class ForPageQuery<out T : Any>(
    public val page_id: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("note_chat", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("note_chat", listener = listener)
    }

    /**
     * With page_id 7 the SQL becomes "page_id = ?" bound to 7. With null it becomes "page_id IS ?"
     * bound to NULL and matches the global rows.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(null, """SELECT entry_json FROM note_chat WHERE page_id ${ if (page_id
        == null) "IS" else "=" } ? ORDER BY id""", mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, page_id)
    }

    override fun toString(): String = "NoteChat.sq:forPage"
  }
}
