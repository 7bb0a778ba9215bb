/*
 * Reads and writes provider_connection rows through the select and write helpers inherited from
 * BoundQueries. Each row read is turned into a Provider_connection by the companion's connection
 * function. Every read selects the columns in COLUMNS order, which is the order connection reads
 * them by index. An insert followed by lastId, in one transaction, gives the new row's id.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class ConnectionQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  /**
   * Ties on created_at are broken by id, so rows stamped with the same time keep a stable order.
   */
  public fun all(): Query<Provider_connection> = select("Connection.sq:all",
      arrayOf("provider_connection"),
      "SELECT $COLUMNS FROM provider_connection ORDER BY created_at, id", mapper = ::connection)

  /**
   * An unknown id gives an empty result rather than an error.
   */
  public fun byId(id: Long): Query<Provider_connection> = select("Connection.sq:byId",
      arrayOf("provider_connection"), "SELECT $COLUMNS FROM provider_connection WHERE id = ?", 1,
      { bindLong(0, id) }, ::connection)

  /**
   * last_insert_rowid() is per connection: run it right after insert, in the same transaction.
   */
  public fun lastId(): ExecutableQuery<Long> = select("Connection.sq:lastId", emptyArray(),
      "SELECT last_insert_rowid()") { cursor -> cursor.getLong(0)!! }

  /**
   * Nullable arguments are bound as SQL NULL. The eight bind indices run 0 to 7 in the same order
   * as the column list, so a new column needs its place in both and a higher count.
   */
  public fun insert(
    kind: String,
    display_name: String,
    base_url: String?,
    secret_ref: String,
    enabled_models_json: String,
    default_model: String?,
    consent_at: Long?,
    created_at: Long,
  ): QueryResult<Long> = write(arrayOf("provider_connection"), """
      |INSERT INTO provider_connection(kind, display_name, base_url, secret_ref, enabled_models_json,
      |    default_model, consent_at, created_at)
      |VALUES (?, ?, ?, ?, ?, ?, ?, ?)
      """.trimMargin(), 8) {
    bindString(0, kind)
    bindString(1, display_name)
    bindString(2, base_url)
    bindString(3, secret_ref)
    bindString(4, enabled_models_json)
    bindString(5, default_model)
    bindLong(6, consent_at)
    bindLong(7, created_at)
  }

  /**
   * Changes only the name, URL, model list and default model, so kind, secret_ref, consent_at and
   * created_at keep the values the insert gave them. An unknown id changes no row.
   */
  public fun update(
    display_name: String,
    base_url: String?,
    enabled_models_json: String,
    default_model: String?,
    id: Long,
  ): QueryResult<Long> = write(arrayOf("provider_connection"), """
      |UPDATE provider_connection SET display_name = ?, base_url = ?, enabled_models_json = ?,
      |    default_model = ?
      |WHERE id = ?
      """.trimMargin(), 5) {
    bindString(0, display_name)
    bindString(1, base_url)
    bindString(2, enabled_models_json)
    bindString(3, default_model)
    bindLong(4, id)
  }

  /**
   * Agents that used the connection keep going without one (ON DELETE SET NULL).
   */
  public fun delete(id: Long): QueryResult<Long> = write(
      arrayOf("provider_connection", "agent", "sync_change"),
      "DELETE FROM provider_connection WHERE id = ?", 1) {
    bindLong(0, id)
  }

  private companion object {
    /**
     * Shared by both reads. Its order fixes the cursor indices in connection; for example,
     * secret_ref is index 4.
     */
    private const val COLUMNS: String =
        "id, kind, display_name, base_url, secret_ref, enabled_models_json, default_model, " +
        "consent_at, created_at"

    /**
     * Indices 3, 6 and 7 (base_url, default_model, consent_at) may be null. Every other column is
     * asserted non-null with !!, which throws if the row holds NULL there.
     */
    private fun connection(cursor: SqlCursor): Provider_connection = Provider_connection(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getString(2)!!,
      cursor.getString(3),
      cursor.getString(4)!!,
      cursor.getString(5)!!,
      cursor.getString(6),
      cursor.getLong(7),
      cursor.getLong(8)!!
    )
  }
}
