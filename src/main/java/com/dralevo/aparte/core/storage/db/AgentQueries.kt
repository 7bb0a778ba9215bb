/*
 * Reads and writes the agent table through the select and write helpers of BoundQueries. Reads
 * return Query objects that re-run after any write naming agent. Writes run one statement and
 * notify listeners of agent and sync_change. Every read selects COLUMNS and maps the row by
 * position in agent, so the column string and the mapper's indexes have to change together. Each
 * statement is identified by the hash of its SQL text, so editing a statement's SQL also changes
 * its cache key.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class AgentQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /**
   * Sorting by created_at and then by id keeps the order stable when two agents share a created_at
   * value.
   */
  public fun all(): Query<Agent> = select("Agent.sq:all", arrayOf("agent"),
      "SELECT $COLUMNS FROM agent ORDER BY created_at, id", mapper = ::agent)

  /**
   * The single placeholder binds at index 0. Listeners on agent re-run this query after any write
   * to that table.
   */
  public fun byId(id: Long): Query<Agent> = select("Agent.sq:byId", arrayOf("agent"),
      "SELECT $COLUMNS FROM agent WHERE id = ?", 1, { bindLong(0, id) }, ::agent)

  /**
   * last_insert_rowid() is per connection: run it right after insert, in the same transaction.
   */
  public fun lastId(): ExecutableQuery<Long> = select("Agent.sq:lastId", emptyArray(),
      "SELECT last_insert_rowid()") { cursor -> cursor.getLong(0)!! }

  /**
   * enabled, version and uid take their defaults; the uid fill trigger gives the row its uid.
   */
  public fun insert(
    name: String,
    description: String,
    instructions: String,
    command: String?,
    connection_id: Long?,
    model: String?,
    scope: String,
    max_output_tokens: Long,
    created_at: Long,
    updated_at: Long,
    trigger_text: String,
    automatic: Long,
  ): QueryResult<Long> = write(TABLES, """
      |INSERT INTO agent(name, description, instructions, command, connection_id, model, scope,
      |    max_output_tokens, created_at, updated_at, trigger_text, automatic)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 12) {
    // Bind indexes are zero-based and follow the column list of the INSERT. command, connection_id
    // and model may be null, and a null binds as SQL NULL.
    bindString(0, name)
    bindString(1, description)
    bindString(2, instructions)
    bindString(3, command)
    bindLong(4, connection_id)
    bindString(5, model)
    bindString(6, scope)
    bindLong(7, max_output_tokens)
    bindLong(8, created_at)
    bindLong(9, updated_at)
    bindString(10, trigger_text)
    bindLong(11, automatic)
  }

  /**
   * An edit raises version by one, so answers made by the edited agent tell themselves apart;
   * created_at and enabled stay.
   */
  public fun update(
    name: String,
    description: String,
    instructions: String,
    command: String?,
    connection_id: Long?,
    model: String?,
    scope: String,
    max_output_tokens: Long,
    trigger_text: String,
    automatic: Long,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> = write(TABLES, """
      |UPDATE agent SET name = ?, description = ?, instructions = ?, command = ?, connection_id = ?,
      |    model = ?, scope = ?, max_output_tokens = ?, trigger_text = ?, automatic = ?,
      |    updated_at = ?, version = version + 1
      |WHERE id = ?
      """.trimMargin(), 12) {
    // The binds follow the SET order, with id bound last for the WHERE clause. A null command,
    // connection_id or model clears the stored value.
    bindString(0, name)
    bindString(1, description)
    bindString(2, instructions)
    bindString(3, command)
    bindLong(4, connection_id)
    bindString(5, model)
    bindString(6, scope)
    bindLong(7, max_output_tokens)
    bindString(8, trigger_text)
    bindLong(9, automatic)
    bindLong(10, updated_at)
    bindLong(11, id)
  }

  /**
   * enabled is stored as a Long, since SQLite has no boolean type. Unlike update, this statement
   * leaves version as it is.
   */
  public fun setEnabled(
    enabled: Long,
    updated_at: Long,
    id: Long,
  ): QueryResult<Long> = write(TABLES, "UPDATE agent SET enabled = ?, updated_at = ? WHERE id = ?",
      3) {
    bindLong(0, enabled)
    bindLong(1, updated_at)
    bindLong(2, id)
  }

  /**
   * write notifies listeners after every execute, so listeners of agent and sync_change are told
   * even when no row had this id.
   */
  public fun delete(id: Long): QueryResult<Long> = write(TABLES, "DELETE FROM agent WHERE id = ?",
      1) {
    bindLong(0, id)
  }

  /**
   * Being internal, COLUMNS and agent can be used by other code in the module to select and map
   * agent rows in the same shape.
   */
  internal companion object {
    // The sync triggers on agent queue into sync_change, so its listeners hear of every write.
    private val TABLES = arrayOf("agent", "sync_change")

    /**
     * The 16 columns here match cursor indexes 0 to 15 in agent. uid comes last and is read as
     * nullable.
     */
    internal const val COLUMNS: String =
        "id, name, description, instructions, command, connection_id, model, scope, " +
        "max_output_tokens, enabled, version, created_at, updated_at, trigger_text, automatic, uid"

    /** Columns in [COLUMNS] order. */
    internal fun agent(cursor: SqlCursor): Agent = Agent(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3)!!,
      cursor.getString(4),
      cursor.getLong(5),
      cursor.getString(6),
      cursor.getString(7)!!,
      cursor.getLong(8)!!,
      cursor.getLong(9)!!,
      cursor.getLong(10)!!,
      cursor.getLong(11)!!,
      cursor.getLong(12)!!,
      cursor.getString(13)!!,
      cursor.getLong(14)!!,
      cursor.getString(15)
    )
  }
}
