/*
 * Maintains a full-text index: note_fts holds text chunks per page, and note_indexed records for
 * each page the time it was indexed and how many chunks it got. Reindexing a page fits clearPage,
 * then insertChunk for each chunk, then markIndexed. forget removes only the note_indexed row and
 * leaves the chunks in place. searchNotes ranks chunks with bm25, and chunkCount totals them.
 */
package com.dralevo.aparte.core.storage.db

import app.cash.sqldelight.ExecutableQuery
import app.cash.sqldelight.Query
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver

/**
 * note_fts keeps page_id and line as text; the reads cast them back to integers.
 */
public class NoteIndexQueries(
  driver: SqlDriver,
) : BoundQueries(driver) {
  public fun indexedPages(): Query<IndexedPages> = select("NoteIndex.sq:indexedPages",
      arrayOf("note_indexed"), "SELECT page_id, updated_at FROM note_indexed") { cursor ->
    IndexedPages(cursor.getLong(0)!!, cursor.getLong(1)!!)
  }

  /**
   * Best chunks first: bm25 is lower for a better match.
   */
  public fun searchNotes(match: String, limit: Long): Query<SearchNotes> = select(
      "NoteIndex.sq:searchNotes", arrayOf("note_fts"), """
      |SELECT CAST(page_id AS INTEGER), CAST(line AS INTEGER), label, source, text,
      |    bm25(note_fts) AS rank
      |FROM note_fts
      |WHERE note_fts MATCH ?
      |ORDER BY rank
      |LIMIT ?
      """.trimMargin(), 2, {
    // match uses FTS query syntax, so a string with unbalanced quotes or a stray operator makes
    // the statement fail instead of returning nothing.
    bindString(0, match)
    bindLong(1, limit)
  }) { cursor ->
    SearchNotes(
      cursor.getLong(0),
      cursor.getLong(1),
      cursor.getString(2),
      cursor.getString(3),
      cursor.getString(4),
      cursor.getDouble(5)!!
    )
  }

  public fun chunkCount(): ExecutableQuery<Long> = select("NoteIndex.sq:chunkCount",
      arrayOf("note_fts"), "SELECT count(*) FROM note_fts") { cursor -> cursor.getLong(0)!! }

  /**
   * Pass the same string form that insertChunk was given, for example "42" for page 42, or no
   * chunk matches.
   */
  public fun clearPage(page_id: String): QueryResult<Long> = write(arrayOf("note_fts"),
      "DELETE FROM note_fts WHERE page_id = ?", 1) {
    bindString(0, page_id)
  }

  public fun insertChunk(
    text: String,
    page_id: String,
    line: String,
    label: String,
    source: String,
  ): QueryResult<Long> = write(arrayOf("note_fts"),
      "INSERT INTO note_fts(text, page_id, line, label, source) VALUES (?, ?, ?, ?, ?)", 5) {
    bindString(0, text)
    bindString(1, page_id)
    bindString(2, line)
    bindString(3, label)
    bindString(4, source)
  }

  /**
   * A row that conflicts with an existing one replaces it instead of failing.
   */
  public fun markIndexed(
    page_id: Long,
    updated_at: Long,
    chunks: Long,
  ): QueryResult<Long> = write(arrayOf("note_indexed"),
      "INSERT OR REPLACE INTO note_indexed(page_id, updated_at, chunks) VALUES (?, ?, ?)", 3) {
    bindLong(0, page_id)
    bindLong(1, updated_at)
    bindLong(2, chunks)
  }

  public fun forget(page_id: Long): QueryResult<Long> = write(arrayOf("note_indexed"),
      "DELETE FROM note_indexed WHERE page_id = ?", 1) {
    bindLong(0, page_id)
  }
}
