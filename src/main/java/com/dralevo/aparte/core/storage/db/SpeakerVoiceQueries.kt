/*
 * Reads and writes the speaker_voice table through one SqlDriver. The reads return Query objects,
 * and SQL runs only when the caller executes or subscribes to them. Each write runs one statement
 * and then notifies listeners registered on speaker_voice. That makes any live count or byId query
 * run again. Every method returns the driver's QueryResult, and for writes that result is the
 * affected row count.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlPreparedStatement

public class SpeakerVoiceQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * @return The number of held voices.
   */
  public fun count(): Query<Long> = Query(1_154_694_790, arrayOf("speaker_voice"), driver,
      "SpeakerVoice.sq", "count", "SELECT count(*) FROM speaker_voice") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Reads the columns by position, in the SELECT order of ByIdQuery. All four are asserted
   * non-null, so a NULL column throws instead of reaching the mapper.
   */
  public fun <T : Any> byId(speaker_id: Long, mapper: (
    speaker_id: Long,
    vector: ByteArray,
    speech_ms: Long,
    created_at: Long,
  ) -> T): Query<T> = ByIdQuery(speaker_id) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getBytes(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!
    )
  }

  /**
   * Default mapping that copies the four columns into Speaker_voice, in the same order.
   */
  public fun byId(speaker_id: Long): Query<Speaker_voice> = byId(speaker_id, {
      speaker_id, vector, speech_ms, created_at ->
    Speaker_voice(
      speaker_id,
      vector,
      speech_ms,
      created_at
    )
  })

  /**
   * INSERT OR REPLACE overwrites a row that clashes on a unique key instead of failing. A null
   * speaker_id is bound as SQL NULL.
   */
  public fun hold(
    speaker_id: Long?,
    vector: ByteArray,
    speech_ms: Long,
    created_at: Long,
  ): QueryResult<Long> {
    val result = driver.execute(-1348076440,
        "INSERT OR REPLACE INTO speaker_voice(speaker_id, vector, speech_ms, created_at) VALUES (?, ?, ?, ?)",
        4) {
          bindLong(0, speaker_id)
          bindBytes(1, vector)
          bindLong(2, speech_ms)
          bindLong(3, created_at)
        }
    // Listeners are notified only after the statement has run, so a re-run query sees the change.
    notifyQueries(-1348076440) { emit ->
      emit("speaker_voice")
    }
    return result
  }

  /**
   * Returns the number of deleted rows, which is zero when no row has that speaker_id.
   */
  public fun remove(speaker_id: Long): QueryResult<Long> {
    val result = driver.execute(1855764973, "DELETE FROM speaker_voice WHERE speaker_id = ?", 1) {
          bindLong(0, speaker_id)
        }
    notifyQueries(1855764973) { emit ->
      emit("speaker_voice")
    }
    return result
  }

  /**
   * The comparison is strict. With a cutoff of 1000, a row at 999 is deleted and a row at 1000 is
   * kept.
   */
  public fun removeBefore(created_at: Long): QueryResult<Long> {
    val result = driver.execute(-638451764, "DELETE FROM speaker_voice WHERE created_at < ?", 1) {
          bindLong(0, created_at)
        }
    notifyQueries(-638451764) { emit ->
      emit("speaker_voice")
    }
    return result
  }

  public fun removeAll(): QueryResult<Long> {
    val result = driver.execute(275_342_452, "DELETE FROM speaker_voice", 0)
    notifyQueries(275_342_452) { emit ->
      emit("speaker_voice")
    }
    return result
  }

  /**
   * Listens on the whole table, so a write for any speaker re-notifies every byId query.
   */
  private inner class ByIdQuery<out T : Any>(
    public val speaker_id: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Query.Listener) {
      driver.addListener("speaker_voice", listener = listener)
    }

    override fun removeListener(listener: Query.Listener) {
      driver.removeListener("speaker_voice", listener = listener)
    }

    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-1348246661,
        """SELECT speaker_voice.speaker_id, speaker_voice.vector, speaker_voice.speech_ms, speaker_voice.created_at FROM speaker_voice WHERE speaker_id = ?""",
        mapper, 1) {
      bindLong(0, speaker_id)
    }

    override fun toString(): String = "SpeakerVoice.sq:byId"
  }
}
