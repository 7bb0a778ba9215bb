/*
 * Keeps a full-text index of page chunks in SQLite through SQLDelight, and every operation runs on
 * the injected dispatcher. Callers compare indexed() timestamps, then call replace() for each page
 * to reindex and forget() for each page to drop. Chunk rows store the page id and line as text,
 * while the index bookkeeping uses numeric ids.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

// Note-index store over the `note_fts` full-text table.
class SqlNoteIndexStore(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : NoteIndexStore {
    private val db = AparteDatabase(driver)
    private val queries get() = db.noteIndexQueries

    /**
     * associate keeps the last pair, so a page id listed twice maps to its final updated_at.
     */
    override suspend fun indexed(): Map<Long, Long> = withContext(dispatcher) {
        queries.indexedPages().executeAsList().associate { it.page_id to it.updated_at }
    }

    override suspend fun replace(pageId: Long, updatedAt: Long, chunks: List<NoteChunk>) =
        withContext(dispatcher) {
            // Clearing, inserting and marking commit together, so a search never sees a
            // half-replaced page.
            db.transaction {
                // A locked page keeps nothing in the index: its old chunks are cleared and it is
                // marked indexed with no chunks.
                val page = db.pageQueries.byId(pageId).executeAsOneOrNull()
                // A missing page leaves both its chunks and its indexed mark untouched.
                if (page == null) return@transaction      // page row gone
                val toIndex = if (page.locked == 0L) chunks else emptyList()
                queries.clearPage(pageId.toString())
                toIndex.forEach {
                    queries.insertChunk(it.text, pageId.toString(), it.line.toString(), it.label, it.source)
                }
                // The count is what was actually inserted: a locked page given 3 chunks is
                // recorded with 0.
                queries.markIndexed(pageId, updatedAt, toIndex.size.toLong())
            }
            Unit
        }

    override suspend fun forget(pageId: Long) = withContext(dispatcher) {
        db.transaction {
            queries.clearPage(pageId.toString())     // index rows are text
            queries.forget(pageId)
        }
        Unit
    }

    override suspend fun search(match: String, limit: Int): List<NoteHit> =
        withContext(dispatcher) {
            // Null columns fall back to 0 or an empty string rather than dropping the hit.
            queries.searchNotes(match, limit.toLong()).executeAsList().map {
                NoteHit(
                    pageId = it.page_id ?: 0L,
                    line = (it.line ?: 0L).toInt(),
                    label = it.label ?: "",
                    source = it.source ?: "",
                    text = it.text ?: "",
                    rank = it.rank,
                )
            }
        }

    override suspend fun count(): Long = withContext(dispatcher) { queries.chunkCount().executeAsOne() }

    companion object {
        /** Merge the full-text index segments. */
        fun compact(driver: SqlDriver) {
            driver.execute(null, "INSERT INTO note_fts(note_fts) VALUES ('optimize')", 0)
        }
    }
}
