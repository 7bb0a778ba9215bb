/*
 * Runs two read-only queries over the segment_fts full-text table: a ranked MATCH search joined
 * back to segment rows, and a row count of the index. searchSegments returns a lazy Query that
 * binds its arguments only when it is executed. That query listens on both segment and
 * segment_fts, so observers re-run after writes to either table. The overload without a mapper
 * packs each row into SearchSegments.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.Query
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlCursor
import app.cash.sqldelight.db.SqlDriver

public class SearchQueries(
  driver: SqlDriver,
) : TransacterImpl(driver) {
  /**
   * Full-text search across segments, best matches first.
   */
  public fun <T : Any> searchSegments(
    query: String,
    limit: Long,
    mapper: (
      meeting_id: Long,
      id: Long,
      seq: Long,
      start_ms: Long,
      snippet: String?,
    ) -> T,
  ): Query<T> = SearchSegmentsQuery(query, limit) { cursor ->
    mapper(
      cursor.getLong(0)!!,
      cursor.getLong(1)!!,
      cursor.getLong(2)!!,
      cursor.getLong(3)!!,
      cursor.getString(4)
    )
  }

  /**
   * Full-text search across segments, best matches first.
   */
  public fun searchSegments(query: String, limit: Long): Query<SearchSegments> =
      searchSegments(query, limit) { meeting_id, id, seq, start_ms, snippet ->
    SearchSegments(
      meeting_id,
      id,
      seq,
      start_ms,
      snippet
    )
  }

  /**
   * Row count of the index.
   */
  public fun indexed(): Query<Long> = Query(-1_934_631_341, arrayOf("segment_fts"), driver,
      "Search.sq", "indexed", "SELECT count(*) FROM segment_fts") { cursor ->
    cursor.getLong(0)!!
  }

  /**
   * Keeps query and limit so that each re-execution binds the same arguments.
   */
  private inner class SearchSegmentsQuery<out T : Any>(
    public val query: String,
    public val limit: Long,
    mapper: (SqlCursor) -> T,
  ) : Query<T>(mapper) {
    override fun addListener(listener: Listener) {
      driver.addListener("segment", "segment_fts", listener = listener)
    }

    override fun removeListener(listener: Listener) {
      driver.removeListener("segment", "segment_fts", listener = listener)
    }

    /**
     * Each segment_fts rowid is joined to segment.id, and ascending rank puts the best matches
     * first. snippet reads column 0, marks the hits and trims the excerpt to at most 12 tokens
     * with an ellipsis.
     */
    override fun <R> execute(mapper: (SqlCursor) -> QueryResult<R>): QueryResult<R> =
        driver.executeQuery(-577_904_186,
        """
        |SELECT segment.meeting_id, segment.id, segment.seq, segment.start_ms,
        |    snippet(segment_fts, 0, char(2), char(3), '…', 12) AS snippet
        |FROM segment_fts
        |JOIN segment ON segment.id = segment_fts.rowid
        |WHERE segment_fts MATCH ?
        |ORDER BY rank
        |LIMIT ?
        """.trimMargin(), mapper, 2) {
      // query is parsed as FTS5 match syntax, so malformed input fails when the query runs.
      bindString(0, query)
      bindLong(1, limit)
    }

    override fun toString(): String = "Search.sq:searchSegments"
  }
}
