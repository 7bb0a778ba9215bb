/*
 * Wraps the SQL statements for the voice_profile table behind a SQLDelight transacter. Read
 * methods return Query objects that run on demand and can be observed through listeners keyed on
 * "voice_profile". Write methods run at once through the driver, then notify the tables they touch
 * so that observed queries re-read. Each typed reader takes a mapper over the seven columns in a
 * fixed order, and the overloads without a mapper build Voice_profile rows.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class VoiceProfileQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Sorts by name case-insensitively and breaks ties by id, so "Ana" and "ana" always come back in
   * the same order; a null in any column throws at its !!.
   */
  public fun <T : Any> all(mapper: (
    id: Long,
    name: String,
    vector: ByteArray,
    speech_ms: Long,
    meetings: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = Query(-1_073_640_268, arrayOf("voice_profile"), driver, "VoiceProfile.sq",
      "all", "SELECT voice_profile.id, voice_profile.name, voice_profile.vector, voice_profile.speech_ms, voice_profile.meetings, voice_profile.created_at, voice_profile.updated_at FROM voice_profile ORDER BY name COLLATE NOCASE, id"
      ) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun all(): Query<Voice_profile> = all(::Voice_profile)

  /**
   * Row lookup by id, re-run with the same id whenever voice_profile is notified.
   */
  public fun <T : Any> byId(id: Long, mapper: (
    id: Long,
    name: String,
    vector: ByteArray,
    speech_ms: Long,
    meetings: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = ByIdQuery(id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun byId(id: Long): Query<Voice_profile> = byId(id, ::Voice_profile)

  /**
   * Matches case-insensitively and keeps only the lowest id, so with "Bob" at id 3 and "bob" at id
   * 7, a lookup for "BOB" yields id 3.
   */
  public fun <T : Any> byName(name: String, mapper: (
    id: Long,
    name: String,
    vector: ByteArray,
    speech_ms: Long,
    meetings: Long,
    created_at: Long,
    updated_at: Long,
  ) -> T): Query<T> = ByNameQuery(name) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getString(1)!!,
      cursor.getBytes(2)!!,
      cursor.getLong(3)!!,
      cursor.getLong(4)!!,
      cursor.getLong(5)!!,
      cursor.getLong(6)!!
    )
  }

  public fun byName(name: String): Query<Voice_profile> = byName(name, ::Voice_profile)

  /**
   * Has no table key, so it cannot be observed. It reads SQLite's last_insert_rowid for this
   * connection, so it is only meaningful right after insert on the same connection.
   */
  public fun lastId(): ExecutableQuery<Long> = Query(109_313_630, driver, "VoiceProfile.sq",
      "lastId", "SELECT last_insert_rowid()") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Observed on voice_profile, so the count refreshes after every insert, update, rename or delete
   * here.
   */
  public fun count(): Query<Long> = Query(-974_197_918, arrayOf("voice_profile"), driver,
      "VoiceProfile.sq", "count", "SELECT count(*) FROM voice_profile") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * A new profile always starts with meetings set to 1. The caller supplies both timestamps, and
   * the driver result is returned unchanged.
   */
  public fun insert(
    name: String,
    vector: ByteArray,
    speech_ms: Long,
    created_at: Long,
    updated_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(35_418_822,
        """INSERT INTO voice_profile(name, vector, speech_ms, meetings, created_at, updated_at) VALUES (?, ?, ?, 1, ?, ?)""",
        5) {
          bindString(0, name)
          bindBytes(1, vector)
          bindLong(2, speech_ms)
          bindLong(3, created_at)
          bindLong(4, updated_at)
        }
    // Notifying after the statement makes observers of all, byId, byName and count re-read.
    notifyQueries(35_418_822) { emit ->
      emit("voice_profile")
    }
    return result
  }

  /**
   * Overwrites vector, speech_ms and meetings wholesale, so the caller computes the merged values.
   * An unknown id matches no row and changes nothing.
   */
  public fun update(
    vector: ByteArray,
    speechMs: Long,
    meetings: Long,
    updatedAt: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(380365014,
        """UPDATE voice_profile SET vector = ?, speech_ms = ?, meetings = ?, updated_at = ? WHERE id = ?""",
        5) {
          bindBytes(0, vector)
          bindLong(1, speechMs)
          bindLong(2, meetings)
          bindLong(3, updatedAt)
          bindLong(4, id)
        }
    notifyQueries(380365014) { emit ->
      emit("voice_profile")
    }
    return result
  }

  /**
   * Changes only the name and updated_at, leaving the vector and counters as they were.
   */
  public fun rename(
    name: String,
    updatedAt: Long,
    id: Long,
  ): QueryResult<Long> {
    val result = driver.execute(284616523,
        """UPDATE voice_profile SET name = ?, updated_at = ? WHERE id = ?""",
        3) {
          bindString(0, name)
          bindLong(1, updatedAt)
          bindLong(2, id)
        }
    notifyQueries(284616523) { emit ->
      emit("voice_profile")
    }
    return result
  }

  public fun delete(id: Long): QueryResult<Long> {
    val result = driver.execute(-116247112, """DELETE FROM voice_profile WHERE id = ?""", 1) {
          bindLong(0, id)
        }
    // Also notifies "speaker", so queries observing that table re-read after a profile is removed.
    notifyQueries(-116247112) { emit ->
      emit("speaker")
      emit("voice_profile")
    }
    return result
  }

  public fun deleteAll(): QueryResult<Long> {
    // Takes no bind parameters, hence the count of 0.
    val result = driver.execute(-1374007095, """DELETE FROM voice_profile""", 0)
    notifyQueries(-1374007095) { emit ->
      emit("speaker")
      emit("voice_profile")
    }
    return result
  }

  /**
   * Holds the id so that each re-execution after a notification binds the same value.
   */
  private inner class ByIdQuery<out T : Any>(
    public val id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    /**
     * Listens on voice_profile only, so writes to other tables never re-run this query.
     */
    override fun addListener(listener: Listener) {
      driver.addListener("voice_profile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("voice_profile", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(1_076_931_359,
        """SELECT voice_profile.id, voice_profile.name, voice_profile.vector, voice_profile.speech_ms, voice_profile.meetings, voice_profile.created_at, voice_profile.updated_at FROM voice_profile WHERE id = ?""",
        mapper, 1) {
      bindLong(0, id)
    }

    override fun toString(): String = "VoiceProfile.sq:byId"
  }

  /**
   * Holds the name for rebinding on each re-execution, as ByIdQuery does with its id.
   */
  private inner class ByNameQuery<out T : Any>(
    public val name: String,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("voice_profile", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("voice_profile", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-155_932_785,
        """SELECT voice_profile.id, voice_profile.name, voice_profile.vector, voice_profile.speech_ms, voice_profile.meetings, voice_profile.created_at, voice_profile.updated_at FROM voice_profile WHERE name = ? COLLATE NOCASE ORDER BY id LIMIT 1""",
        mapper, 1) {
      bindString(0, name)
    }

    override fun toString(): String = "VoiceProfile.sq:byName"
  }
}
