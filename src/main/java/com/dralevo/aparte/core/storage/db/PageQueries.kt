/*
 * Reads and writes rows of the page table through a SqlDriver, joining meeting_group where a row's
 * group must be reported by its uid. Each read method returns a Query that runs its SQL only when
 * executed and listens on the table names it reads. Each write method runs one statement with
 * driver.execute and then calls notifyQueries with the tables it affects, so listening queries
 * re-run. Each read that takes a mapper has an overload that passes a row class constructor
 * instead. The sync methods find rows by uid rather than id, and they expose the group's uid
 * instead of its numeric id.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class PageQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Newest pages come first; id DESC breaks ties between equal created_at values. Column 4
   * (group_id) is the only nullable column, so it is read without !!. A null in any other column
   * throws when the row is mapped.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    uid: String,
    title: String,
    kind: String,
    group_id: Long?,
    created_at: Long,
    updated_at: Long,
    locked: Long,
  ) -> T): Query<T> = Query(990_924_604, arrayOf("page"), driver, "Page.sq", "all",
      "SELECT page.id, page.uid, page.title, page.kind, page.group_id, page.created_at, page.updated_at, page.locked FROM page ORDER BY created_at DESC, id DESC"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  /**
   * Same query as above, with each row mapped straight into a Page.
   */
  public fun all(): Query<Page> = all(::Page)

  /**
   * Delegates to ByIdQuery, which binds id at execution time, so the same Query object can be
   * re-run after a change notification.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    uid: String,
    title: String,
    kind: String,
    group_id: Long?,
    created_at: Long,
    updated_at: Long,
    locked: Long,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getLong(4),
      cursor.getLong(5)!!,
      cursor.getLong(6)!!,
      cursor.getLong(7)!!
    )
  }

  public fun byId(id: Long): Query<Page> = byId(id, ::Page)

  /**
   * Builds a plain ExecutableQuery without table keys, so nothing re-runs it. SQLite's
   * last_insert_rowid is per connection, so the result only refers to a page when this runs on the
   * same connection right after insert.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(1_629_736_662, driver, "Page.sq", "lastId",
      "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns only id and uid for pages whose group_id is in the collection. The number of
   * placeholders follows the collection size, as InGroupsQuery shows.
   */
  public fun <T : Any> inGroups(group_id: Collection<Long>, mapper: (id: Long, uid: String) -> T): Query<T> = InGroupsQuery(group_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!
    )
  }

  public fun inGroups(group_id: Collection<Long>): Query<InGroups> = inGroups(group_id, ::InGroups)

  /**
   * The LEFT JOIN keeps pages with no group, in which case groupUid is null. Unlike syncRows, this
   * query also returns locked.
   */
  public fun <T : Any> syncByUid(uid: String, mapper: (
    uid: String,
    title: String,
    kind: String,
    createdAt: Long,
    updatedAt: Long,
    groupUid: String?,
    locked: Long,
  ) -> T): Query<T> = SyncByUidQuery(uid) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5),
      cursor.getLong(6)!!
    )
  }

  public fun syncByUid(uid: String): Query<SyncByUid> = syncByUid(uid, ::SyncByUid)

  /**
   * Ordering by uid gives a stable order for comparing rows by uid. locked is not selected here.
   * The query listens on both tables, so a change to a group's uid re-runs it.
   */
  public fun <T : Any> syncRows(mapper: (
    uid: String,
    title: String,
    kind: String,
    createdAt: Long,
    updatedAt: Long,
    groupUid: String?,
  ) -> T): Query<T> = Query(1_790_295_641, arrayOf("page", "meeting_group"), driver, "Page.sq",
      "syncRows",
      """
      |SELECT page.uid, page.title, page.kind, page.created_at, page.updated_at, meeting_group.uid AS group_uid
      |FROM page LEFT JOIN meeting_group ON meeting_group.id = page.group_id
      |ORDER BY page.uid
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getString(5)
    )
  }

  public fun syncRows(): Query<SyncRows> = syncRows(::SyncRows)

  /**
   * group_id goes through bindLong, so a null binds SQL NULL. locked is not in the column list, so
   * the table decides its value. Only "page" listeners are notified.
   */
  public fun insert(
    uid: String,
    title: String,
    kind: String,
    group_id: Long?,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_555_841_854, """
        |INSERT INTO page(uid, title, kind, group_id, created_at, updated_at)
        |VALUES (?, ?, ?, ?, ?, ?)
        """.trimMargin(), 6) {
          bindString(0, uid)
          bindString(1, title)
          bindString(2, kind)
          bindLong(3, group_id)
          bindLong(4, created_at)
          bindLong(5, updated_at)
        }
    notifyQueries(1_555_841_854) { emit ->
      emit("page")
    }
    return result
  }

  /**
   * Sets the new title and the updated_at timestamp in one statement; the returned QueryResult
   * carries the driver's count of affected rows.
   */
  public fun rename(
    title: String,
    updatedAt: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_805_039_555, """UPDATE page SET title = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, title)
          bindLong(1, updatedAt)
          bindLong(2, id)
        }
    notifyQueries(1_805_039_555) { emit ->
      emit("page")
    }
    return result
  }

  /**
   * Changes only updated_at, for edits that leave the page's own columns untouched.
   */
  public fun touch(updatedAt: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_186_547_174, """UPDATE page SET updated_at = ? WHERE id = ?""", 2) {
          bindLong(0, updatedAt)
          bindLong(1, id)
        }
    notifyQueries(-1_186_547_174) { emit ->
      emit("page")
    }
    return result
  }

  /**
   * Unlike rename and setLocked, this leaves updated_at unchanged. A null groupId clears the
   * grouping.
   */
  public fun setGroup(groupId: Long?, id: Long): QueryResult<Long> {
    val result = driver.execute(1_366_960_770, """UPDATE page SET group_id = ? WHERE id = ?""", 2) {
          bindLong(0, groupId)
          bindLong(1, id)
        }
    notifyQueries(1_366_960_770) { emit ->
      emit("page")
    }
    return result
  }

  public fun setKind(kind: String, id: Long): QueryResult<Long> {
    val result = driver.execute(1_014_037_297, """UPDATE page SET kind = ? WHERE id = ?""", 2) {
          bindString(0, kind)
          bindLong(1, id)
        }
    notifyQueries(1_014_037_297) { emit ->
      emit("page")
    }
    return result
  }

  /**
   * Besides "page", this notifies listeners on note_fts and note_indexed, so queries over those
   * tables re-run when a page's lock state changes.
   */
  public fun setLocked(
    locked: Long,
    updatedAt: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-433_881_241, """UPDATE page SET locked = ?, updated_at = ? WHERE id = ?""", 3) {
          bindLong(0, locked)
          bindLong(1, updatedAt)
          bindLong(2, id)
        }
    notifyQueries(-433_881_241) { emit ->
      emit("note_fts")
      emit("note_indexed")
      emit("page")
    }
    return result
  }

  /**
   * Lock change applied by uid with updated_at left as is; it notifies the same three tables as
   * setLocked.
   */
  public fun syncSetLocked(locked: Long, uid: String): QueryResult<Long> {
    val result = driver.execute(2_039_750_028, """UPDATE page SET locked = ? WHERE uid = ?""", 2) {
          bindLong(0, locked)
          bindString(1, uid)
        }
    notifyQueries(2_039_750_028) { emit ->
      emit("note_fts")
      emit("note_indexed")
      emit("page")
    }
    return result
  }

  /**
   * Notifies note_chat, note_fts, note_indexed and page, so queries on all four re-run after the
   * row is removed.
   */
  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(1_404_175_920, """DELETE FROM page WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    notifyQueries(1_404_175_920) { emit ->
      emit("note_chat")
      emit("note_fts")
      emit("note_indexed")
      emit("page")
    }
    return result
  }

  /**
   * Overwrites created_at as well as the editable columns. If no row has this uid, nothing is
   * inserted and the affected count is zero.
   */
  public fun syncUpdate(
    title: String,
    kind: String,
    groupId: Long?,
    createdAt: Long,
    updatedAt: Long,
    uid: String,
  ): QueryResult<Long> {
    val result = driver.execute(-1_721_543_351, """
        |UPDATE page SET title = ?, kind = ?, group_id = ?, created_at = ?, updated_at = ?
        |WHERE uid = ?
        """.trimMargin(), 6) {
          bindString(0, title)
          bindString(1, kind)
          bindLong(2, groupId)
          bindLong(3, createdAt)
          bindLong(4, updatedAt)
          bindString(5, uid)
        }
    notifyQueries(-1_721_543_351) { emit ->
      emit("page")
    }
    return result
  }

  /**
   * Uid-keyed counterpart of delete, notifying the same four tables.
   */
  public fun deleteByUid(uid: String): QueryResult<Long> {
    val result = driver.execute(-1_100_696_535, """DELETE FROM page WHERE uid = ?""", 1) {
          bindString(0, uid)
        }
    notifyQueries(-1_100_696_535) { emit ->
      emit("note_chat")
      emit("note_fts")
      emit("note_indexed")
      emit("page")
    }
    return result
  }

  /**
   * Holds the id to bind and subscribes listeners to "page", so any notify on that table marks
   * this query for re-execution.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(653_932_951, """SELECT page.id, page.uid, page.title, page.kind, page.group_id, page.created_at, page.updated_at, page.locked FROM page WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "Page.sq:byId"
  }

  private inner class InGroupsQuery<out T : Any>(
    public val group_id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page", listener = listener)
    }

    /**
     * The identifier passed is null because the SQL text changes with the collection size, so one
     * cached statement cannot serve every call.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      // For three group ids this yields "(?, ?, ?)", and forEachIndexed binds them at indexes 0, 1
      // and 2.
      val group_idIndexes = createArguments(count = group_id.size)
      return driver.executeQuery(null, """SELECT id, uid FROM page WHERE group_id IN ${
          group_idIndexes}""", mapper, group_id.size) {
        group_id.forEachIndexed { index, group_id ->
          bindLong(index, group_id)
        }
      }
    }

    override fun toString(): String = "Page.sq:inGroups"
  }

  /**
   * Listens on both "page" and "meeting_group" because the join reads the group's uid.
   */
  private inner class SyncByUidQuery<out T : Any>(
    public val uid: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("page", "meeting_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("page", "meeting_group", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-349_921_287,
        """
        |SELECT page.uid, page.title, page.kind, page.created_at, page.updated_at, meeting_group.uid AS group_uid, page.locked
        |FROM page LEFT JOIN meeting_group ON meeting_group.id = page.group_id
        |WHERE page.uid = ?
        """.trimMargin(), mapper, 1) {
      bindString(0, uid)
    }

    override fun toString(): String = "Page.sq:syncByUid"
  }
}
