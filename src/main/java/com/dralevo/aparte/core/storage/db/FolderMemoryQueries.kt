/*
 * Holds one memory text and summary per group in folder_memory, plus a history in
 * folder_memory_version. Each version keeps a change text alongside the text and summary as they
 * stood before that change. Writes to folder_memory also name sync_change, while version writes
 * name only their own table. Versions are ordered by id: versions reads the newest, prune trims
 * the history to a count, and dropFrom cuts it from an id onward.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class FolderMemoryQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /**
   * Sorted by group_id, with at most one row per group, because put upserts on group_id.
   */
  public fun all(): Query<Folder_memory> = select("FolderMemory.sq:all", arrayOf("folder_memory"),
      "SELECT $MEMORY FROM folder_memory ORDER BY group_id", mapper = ::memoryRow)

  public fun byGroup(group_id: Long): Query<Folder_memory> = select("FolderMemory.sq:byGroup",
      arrayOf("folder_memory"), "SELECT $MEMORY FROM folder_memory WHERE group_id = ?", 1,
      { bindLong(0, group_id) }, ::memoryRow)

  /** A group's newest [limit] versions, newest first. */
  public fun versions(group_id: Long, limit: Long): Query<Folder_memory_version> = select(
      "FolderMemory.sq:versions", arrayOf("folder_memory_version"),
      "SELECT $VERSION FROM folder_memory_version WHERE group_id = ? ORDER BY id DESC LIMIT ?", 2,
      {
        // LIMIT is bound second. With version ids 10 to 14 and a limit of 2, the result is 14 and
        // then 13.
        bindLong(0, group_id)
        bindLong(1, limit)
      }, ::versionRow)

  public fun version(id: Long): Query<Folder_memory_version> = select("FolderMemory.sq:version",
      arrayOf("folder_memory_version"), "SELECT $VERSION FROM folder_memory_version WHERE id = ?", 1,
      { bindLong(0, id) }, ::versionRow)

  /** Inserts the group's memory or overwrites the one it has. */
  public fun put(
    group_id: Long,
    text: String,
    summary: String,
    source_hash: String?,
    updated_at: Long,
  ): QueryResult<Long> = write(TABLES, """
      |INSERT INTO folder_memory(group_id, text, summary, source_hash, updated_at) VALUES (?, ?, ?, ?, ?)
      |ON CONFLICT(group_id) DO UPDATE SET text = excluded.text, summary = excluded.summary,
      |    source_hash = excluded.source_hash, updated_at = excluded.updated_at
      """.trimMargin(), 5) {
    // A second put for the same group replaces all four values in place, so the group keeps a
    // single row. In the upsert, excluded refers to the values of the insert that was attempted.
    bindLong(0, group_id)
    bindString(1, text)
    bindString(2, summary)
    bindString(3, source_hash)
    bindLong(4, updated_at)
  }

  /**
   * Touches only source_hash and leaves text, summary and updated_at alone. A group with no memory
   * row does not get one.
   */
  public fun setHash(source_hash: String?, group_id: Long): QueryResult<Long> = write(TABLES,
      "UPDATE folder_memory SET source_hash = ? WHERE group_id = ?", 2) {
    bindString(0, source_hash)
    bindLong(1, group_id)
  }

  /**
   * Removes only the memory. The group's rows in folder_memory_version stay until prune or
   * dropFrom removes them.
   */
  public fun delete(group_id: Long): QueryResult<Long> = write(TABLES,
      "DELETE FROM folder_memory WHERE group_id = ?", 1) {
    bindLong(0, group_id)
  }

  /**
   * Named with folder_memory_version alone, not sync_change as the TABLES writes are. Nothing here
   * caps the history; prune does that separately.
   */
  public fun addVersion(
    group_id: Long,
    change_text: String,
    before_text: String,
    before_summary: String,
    created_at: Long,
  ): QueryResult<Long> = write(arrayOf("folder_memory_version"), """
      |INSERT INTO folder_memory_version(group_id, change_text, before_text, before_summary, created_at)
      |VALUES (?, ?, ?, ?, ?)
      """.trimMargin(), 5) {
    bindLong(0, group_id)
    bindString(1, change_text)
    bindString(2, before_text)
    bindString(3, before_summary)
    bindLong(4, created_at)
  }

  /** Keeps the group's newest [keep] versions and deletes the older ones. */
  public fun prune(group_id: Long, keep: Long): QueryResult<Long> = write(
      arrayOf("folder_memory_version"), """
      |DELETE FROM folder_memory_version WHERE group_id = ? AND id NOT IN (
      |    SELECT id FROM folder_memory_version WHERE group_id = ? ORDER BY id DESC LIMIT ?
      |)
      """.trimMargin(), 3) {
    // group_id is bound twice, once for the outer delete and once for the subquery. With versions
    // 10 to 14 and keep 3, the subquery yields 14, 13 and 12, so 10 and 11 are deleted. A keep of
    // 0 deletes every version of the group.
    bindLong(0, group_id)
    bindLong(1, group_id)
    bindLong(2, keep)
  }

  /** Deletes the version [id] of the group and every later one. */
  public fun dropFrom(group_id: Long, id: Long): QueryResult<Long> = write(
      arrayOf("folder_memory_version"),
      "DELETE FROM folder_memory_version WHERE group_id = ? AND id >= ?", 2) {
    // With versions 10 to 14 and id 12, rows 12, 13 and 14 go, and 11 becomes the newest that
    // versions returns. An id above all of the group's versions removes nothing.
    bindLong(0, group_id)
    bindLong(1, id)
  }

  private companion object {
    // The sync triggers on folder_memory queue the group into sync_change.
    private val TABLES = arrayOf("folder_memory", "sync_change")

    private const val MEMORY: String = "group_id, text, summary, source_hash, updated_at"

    private const val VERSION: String =
        "id, group_id, change_text, before_text, before_summary, created_at"

    private fun memoryRow(cursor: SqlCursor): Folder_memory = Folder_memory(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getLong(4)!!
    )

    private fun versionRow(cursor: SqlCursor): Folder_memory_version = Folder_memory_version(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4)!!,
      cursor.getLong(5)!!
    )
  }
}
