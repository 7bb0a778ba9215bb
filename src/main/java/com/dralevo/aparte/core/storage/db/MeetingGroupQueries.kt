/*
 * Wraps SQL access to meeting groups, the meetings assigned to them and the per-type default
 * group, all through the one driver held by the transacter base. Read methods return Query objects
 * that register listeners on the tables they read, so observers re-run when those tables change.
 * Write methods run a statement and then call notifyQueries with the tables whose listeners should
 * refresh. Most group and membership writes also report sync_change. The type-default writes leave
 * that to queueGroupOfType, which a caller runs on its own.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

/**
 * Every method shares the driver, so several calls can be combined inside one transaction from
 * TransacterImpl.
 */
public class MeetingGroupQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Reads every group with a meetings count that a correlated subquery gets from
   * meeting_group_member. The query listens to that table too, so assigning a meeting refreshes
   * the counts. Rows sort by sort_order and then by id, which keeps siblings with equal sort_order
   * in a stable order. Only color_index and parent_id may be NULL. The other columns use !!, so a
   * NULL there throws while mapping.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    name: String,
    color_index: Long?,
    collapsed: Long,
    created_at: Long,
    meetings: Long,
    parent_id: Long?,
    sort_order: Long,
    private_numbers: Long,
  ) -> T): Query<T> = Query(1_558_680_359, arrayOf("meeting_group", "meeting_group_member"), driver,
      "MeetingGroup.sq", "all",
      """
      |SELECT g.id, g.name, g.color_index, g.collapsed, g.created_at,
      |    (SELECT COUNT(*) FROM meeting_group_member m WHERE m.group_id = g.id) AS meetings,
      |    g.parent_id, g.sort_order, g.private_numbers
      |FROM meeting_group g
      |ORDER BY g.sort_order, g.id
      """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getLong(2),
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6),
      cursor.getLong(7)!!,
      cursor.getLong(8)!!
    )
  }

  /**
   * Uses the generic overload to build All rows, passing the columns in the same order the SELECT
   * lists them.
   */
  public fun all(): Query<All> = all { id, name, color_index, collapsed, created_at, meetings,
      parent_id, sort_order, private_numbers ->
    All(
      id,
      name,
      color_index,
      collapsed,
      created_at,
      meetings,
      parent_id,
      sort_order,
      private_numbers
    )
  }

  /**
   * Yields a count, not a boolean: 0 when no row has this id, so callers compare against zero.
   */
  public fun exists(id: Long): Query<Long> = ExistsQuery(id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Has no listeners, because last_insert_rowid() is not tied to any table. It reports the last
   * insert on the connection, so it has to run right after insert on that connection, for example
   * inside the same transaction.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(2_060_222_219, driver, "MeetingGroup.sq",
      "lastId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Gives the sort_order that places a new group last among its siblings. With sibling orders 0, 1
   * and 4 it returns 5, and with no siblings MAX is NULL, so COALESCE gives -1 and the result is
   * 0. The query compares with IS, so a null parentId matches top-level groups.
   */
  public fun nextOrder(parentId: Long?): Query<Long> = NextOrderQuery(parentId) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Returns the meeting ids assigned to any of the given groups, one row per membership row.
   */
  public fun meetingsIn(group_id: Collection<Long>): Query<Long> = MeetingsInQuery(group_id) {
      cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads every membership pair with no ORDER BY, so the row order is unspecified.
   */
  public fun <T : Any> members(mapper: (
    meeting_id: Long,
    group_id: Long,
  ) -> T): Query<T> = Query(438_349_727, arrayOf("meeting_group_member"), driver,
      "MeetingGroup.sq", "members", """
  |SELECT meeting_id, group_id FROM meeting_group_member
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun members(): Query<Meeting_group_member> = members { meeting_id, group_id ->
    Meeting_group_member(
      meeting_id,
      group_id
    )
  }

  /**
   * Returns the group id(s) stored for one meeting, and re-runs when memberships change.
   */
  public fun groupOf(meeting_id: Long): Query<Long> = GroupOfQuery(meeting_id) { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads every type-to-group default mapping, with type_id as text and group_id as a number.
   */
  public fun <T : Any> typeDefaults(mapper: (
    type_id: String,
    group_id: Long,
  ) -> T): Query<T> = Query(911_296_742, arrayOf("meeting_type_group"), driver, "MeetingGroup.sq",
      "typeDefaults", """
  |SELECT type_id, group_id FROM meeting_type_group
  """.trimMargin()) { cursor ->
    mapper(
      cursor.getString(0)!!,
      cursor.getLong(1)!!
    )
  }

  public fun typeDefaults(): Query<Meeting_type_group> = typeDefaults { type_id, group_id ->
    Meeting_type_group(
      type_id,
      group_id
    )
  }

  /**
   * Computes sort_order inside the INSERT itself, so a new group goes after its siblings without a
   * separate nextOrder read in between. For example, if the parent's children have orders 0 to 2,
   * the new row gets 3.
   */
  public fun insert(
    name: String,
    colorIndex: Long?,
    parentId: Long?,
    createdAt: Long,
  ): QueryResult<Long> {
    val result = driver.execute(1_986_327_411, """
        |INSERT INTO meeting_group(name, color_index, parent_id, sort_order, created_at)
        |VALUES (
        |    ?,
        |    ?,
        |    ?,
        |    (SELECT COALESCE(MAX(sort_order), -1) + 1 FROM meeting_group WHERE parent_id IS ?),
        |    ?
        |)
        """.trimMargin(), 5) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
      bindLong(parameterIndex++, colorIndex)
      // parentId is bound twice because it fills both the parent_id column and the IS comparison
      // in the subquery. The five binds must follow the placeholder order.
      bindLong(parameterIndex++, parentId)
      bindLong(parameterIndex++, parentId)
      bindLong(parameterIndex++, createdAt)
    }
    // The statement writes only meeting_group, but listeners on sync_change are told as well.
    notifyQueries(1_986_327_411) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * Returns the driver's QueryResult. An id with no matching row changes nothing and raises no
   * error.
   */
  public fun rename(name: String, id: Long): QueryResult<Long> {
    val result = driver.execute(-2_059_442_184, """
        |UPDATE meeting_group SET name = ? WHERE id = ?
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, name)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(-2_059_442_184) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * A null color_index clears the group's color.
   */
  public fun setColor(color_index: Long?, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_552_033_189, """
        |UPDATE meeting_group SET color_index = ? WHERE id = ?
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, color_index)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(-1_552_033_189) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * collapsed is stored as a number, not a boolean, and the value is written as given.
   */
  public fun setCollapsed(collapsed: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_674_985_137, """
        |UPDATE meeting_group SET collapsed = ? WHERE id = ?
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, collapsed)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(-1_674_985_137) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * private_numbers is stored as a number and written unchanged.
   */
  public fun setPrivateNumbers(private_numbers: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(1_988_002_639, """
        |UPDATE meeting_group SET private_numbers = ? WHERE id = ?
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, private_numbers)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(1_988_002_639) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * Updates one row only. Siblings are not shifted, so the caller has to renumber them to avoid
   * duplicate or gapped orders.
   */
  public fun setOrder(sort_order: Long, id: Long): QueryResult<Long> {
    val result = driver.execute(-1_540_869_562, """
        |UPDATE meeting_group SET sort_order = ? WHERE id = ?
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, sort_order)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(-1_540_869_562) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * Moves a group and sets its position in one statement. A sortOrder from nextOrder(parentId)
   * puts it after its new siblings, and a null parentId makes it top-level.
   */
  public fun setParent(
    parentId: Long?,
    sortOrder: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-508_969_806, """
        |UPDATE meeting_group SET parent_id = ?, sort_order = ? WHERE id = ?
        """.trimMargin(), 3) {
      var parameterIndex = 0
      bindLong(parameterIndex++, parentId)
      bindLong(parameterIndex++, sortOrder)
      bindLong(parameterIndex++, id)
    }
    notifyQueries(-508_969_806) { emit ->
      emit("meeting_group")
      emit("sync_change")
    }
    return result
  }

  /**
   * Deletes one group row but notifies seven tables, so listeners on memberships, type defaults,
   * pages and folder memory re-run after a group is removed.
   */
  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(1_834_661_477, """DELETE FROM meeting_group WHERE id = ?""", 1) {
        
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }
    notifyQueries(1_834_661_477) { emit ->
      emit("folder_memory")
      emit("folder_memory_version")
      emit("meeting_group")
      emit("meeting_group_member")
      emit("meeting_type_group")
      emit("page")
      emit("sync_change")
    }
    return result
  }

  /**
   * INSERT OR REPLACE replaces any existing row that conflicts on a uniqueness constraint, rather
   * than failing. meeting_id is nullable here and is bound as NULL when absent.
   */
  public fun assign(meeting_id: Long?, group_id: Long): QueryResult<Long> {
    val result = driver.execute(1_761_915_305, """
        |INSERT OR REPLACE INTO meeting_group_member(meeting_id, group_id) VALUES (?, ?)
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
      bindLong(parameterIndex++, group_id)
    }
    notifyQueries(1_761_915_305) { emit ->
      emit("meeting_group_member")
      emit("sync_change")
    }
    return result
  }

  /**
   * Removes every membership row for the meeting, whatever its group.
   */
  public fun unassign(meeting_id: Long): QueryResult<Long> {
    val result = driver.execute(831_677_186, """
        |DELETE FROM meeting_group_member WHERE meeting_id = ?
        """.trimMargin(), 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }
    notifyQueries(831_677_186) { emit ->
      emit("meeting_group_member")
      emit("sync_change")
    }
    return result
  }

  /**
   * Unlike the group writes, this notifies only meeting_type_group. Queueing a sync entry is left
   * to queueGroupOfType.
   */
  public fun setTypeDefault(type_id: String, group_id: Long): QueryResult<Long> {
    val result = driver.execute(253_999_775, """
        |INSERT OR REPLACE INTO meeting_type_group(type_id, group_id) VALUES (?, ?)
        """.trimMargin(), 2) {
      var parameterIndex = 0
      bindString(parameterIndex++, type_id)
      bindLong(parameterIndex++, group_id)
    }
    notifyQueries(253_999_775) { emit ->
      emit("meeting_type_group")
    }
    return result
  }

  /**
   * Deletes the mapping for one type. Nothing happens if the type has none.
   */
  public fun clearTypeDefault(type_id: String): QueryResult<Long> {
    val result = driver.execute(598_878_548, """
        |DELETE FROM meeting_type_group WHERE type_id = ?
        """.trimMargin(), 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, type_id)
    }
    notifyQueries(598_878_548) { emit ->
      emit("meeting_type_group")
    }
    return result
  }

  /**
   * Adds a 'group' entry to sync_change for the group mapped to this type. It does so only when
   * that group has a uid and the setting sync.enabled is 'on'; otherwise it inserts nothing and
   * the result reports 0 rows. OR IGNORE skips a row that would break a uniqueness constraint, so
   * a repeat call does not fail.
   */
  public fun queueGroupOfType(type_id: String): QueryResult<Long> {
    val result = driver.execute(2_127_236_985, """
        |INSERT OR IGNORE INTO sync_change(entity, uid)
        |SELECT 'group', g.uid FROM meeting_group g JOIN meeting_type_group t ON t.group_id = g.id
        |WHERE t.type_id = ? AND g.uid IS NOT NULL
        |  AND EXISTS (SELECT 1 FROM setting WHERE key = 'sync.enabled' AND value = 'on')
        """.trimMargin(), 1) {
      var parameterIndex = 0
      bindString(parameterIndex++, type_id)
    }
    notifyQueries(2_127_236_985) { emit ->
      emit("sync_change")
    }
    return result
  }

  /**
   * Keeps the id for each execution and listens on meeting_group, so the count refreshes when
   * groups are added or removed.
   */
  private inner class ExistsQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting_group", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_880_761_622, """SELECT COUNT(*) FROM meeting_group WHERE id = ?""",
        mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, id)
    }

    override fun toString(): String = "MeetingGroup.sq:exists"
  }

  /**
   * Listens only on meeting_group, since the answer depends only on the siblings' sort_order
   * values.
   */
  private inner class NextOrderQuery<out T : Any>(
    public val parentId: Long?,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting_group", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting_group", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(207_440_161, """
    |SELECT COALESCE(MAX(sort_order), -1) + 1 FROM meeting_group WHERE parent_id IS ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, parentId)
    }

    override fun toString(): String = "MeetingGroup.sq:nextOrder"
  }

  /**
   * Builds its SQL per execution because the number of placeholders depends on the collection
   * size.
   */
  private inner class MeetingsInQuery<out T : Any>(
    public val group_id: Collection<Long>,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting_group_member", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting_group_member", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> {
      val group_idIndexes = createArguments(count = group_id.size)
      // A null identifier is passed because the SQL text changes with the collection size, so no
      // single prepared statement fits every call.
      return driver.executeQuery(null,
          """SELECT meeting_id FROM meeting_group_member WHERE group_id IN $group_idIndexes""",
          mapper, group_id.size) {
            // Binds each id at its 0-based position, in the collection's iteration order, to match
            // the placeholders createArguments built.
            group_id.forEachIndexed { index, group_id ->
          bindLong(index, group_id)
        }
      }
    }

    override fun toString(): String = "MeetingGroup.sq:meetingsIn"
  }

  /**
   * Listens on meeting_group_member, so a lookup by meeting refreshes after assign or unassign.
   */
  private inner class GroupOfQuery<out T : Any>(
    public val meeting_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("meeting_group_member", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("meeting_group_member", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-217_103_556, """
    |SELECT group_id FROM meeting_group_member WHERE meeting_id = ?
    """.trimMargin(), mapper, 1) {
      var parameterIndex = 0
      bindLong(parameterIndex++, meeting_id)
    }

    override fun toString(): String = "MeetingGroup.sq:groupOf"
  }
}
