package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

/**
 * The shared body of the Queries classes that have no generated inner class per statement: a
 * statement's identifier is the hash of its SQL, so cached statements and the notifications
 * gathered in a transaction never mix two statements.
 */
public abstract class BoundQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A query that re-runs when any of [tables] changes; an empty [tables] is never re-run.
   */
  protected fun <T : Any> select(
    label: String,
    tables: Array<String>,
    sql: String,
    parameters: Int = 0,
    binders: SqlPreparedStatement.() -> Unit = {},
    mapper: (SqlCursor) -> T,
  ): Query<T> = BoundQuery(label, tables, sql, parameters, binders, mapper)

  /**
   * Runs one statement, then tells the listeners of [tables]; inside a transaction they hear of
   * it once the transaction ends.
   */
  protected fun write(
    tables: Array<String>,
    sql: String,
    parameters: Int = 0,
    binders: SqlPreparedStatement.() -> Unit = {},
  ): QueryResult<Long> {
    val identifier = sql.hashCode()
    val result = driver.execute(identifier, sql, parameters, binders)
    notifyQueries(identifier) { emit -> tables.forEach(emit) }
    return result
  }

  private inner class BoundQuery<out T : Any>(
    private val label: String,
    private val tables: Array<String>,
    private val sql: String,
    private val parameters: Int,
    private val binders: SqlPreparedStatement.() -> Unit,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      if (tables.isNotEmpty()) driver.addListener(*tables, listener = listener)
    }

    override fun removeListener(listener: Listener) {
      if (tables.isNotEmpty()) driver.removeListener(*tables, listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(sql.hashCode(), sql, mapper, parameters, binders)

    override fun toString(): String = label
  }
}
