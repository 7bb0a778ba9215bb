/*
 * Stores string settings by key in the setting table. put and delete execute a statement and then
 * notify listeners on setting, the table that GetQuery watches. As a result, any live get query
 * re-runs after each write.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SettingQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * A key with no row yields an empty result, not a null value.
   */
  public fun get(key: String): Query<String> = GetQuery(key) { cursor ->
    cursor.getString(0)!!
  }

  /**
   * INSERT OR REPLACE overwrites the existing row when the key collides with a unique constraint.
   */
  public fun put(key: String, value_: String): QueryResult<Long> {
    val result = driver.execute(-923_863_591,
        """INSERT OR REPLACE INTO setting(key, value) VALUES (?, ?)""", 2) {
      bindString(0, key)
      bindString(1, value_)
    }
    notifyQueries(-923_863_591) { emit ->
      emit("setting")
    }
    return result
  }

  /**
   * Deleting a key that is not present changes zero rows but still notifies listeners.
   */
  public fun delete(key: String): QueryResult<Long> {
    val result = driver.execute(-627_422_854,
        """DELETE FROM setting WHERE key = ?""", 1) {
      bindString(0, key)
    }
    notifyQueries(-627_422_854) { emit ->
      emit("setting")
    }
    return result
  }

  private inner class GetQuery<out T : Any>(
    public val key: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("setting", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("setting", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-923_872_736, """SELECT value FROM setting WHERE key = ?""", mapper, 1)
        {
      bindString(0, key)
    }

    override fun toString(): String = "Setting.sq:get"
  }
}
