/*
 * Keeps one cleaned memory text and one-line summary per folder group, plus a history of earlier
 * texts that can be restored. Writes in save and undo each run in one database transaction on the
 * dispatcher, so the current row and its version rows change together. A source hash is stored
 * beside the text and can be set or cleared by touch and regenerate without adding any version.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** SQLDelight-backed [FolderMemoryRepository]. One text per folder; the previous text is
 *  snapshotted as a version (capped at 10) whenever it changes. Blocking queries run on
 *  [dispatcher]. */
internal class SqlFolderMemoryRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : FolderMemoryRepository {
    private val db = AparteDatabase(driver)
    private val queries get() = db.folderMemoryQueries

    /**
     * Re-runs the query whenever the table changes and maps the rows on the dispatcher, so
     * collectors get a fresh full list after each write.
     */
    override fun observe(): Flow<List<FolderMemory>> =
        queries.all()
            .asFlow()
            .mapToList(dispatcher)
            .map { rows ->
                rows.map { FolderMemory(it.group_id, it.text, it.summary, it.source_hash, it.updated_at) }
            }

    override suspend fun all(): List<FolderMemory> = withContext(dispatcher) {
        queries.all().executeAsList()
            .map { FolderMemory(it.group_id, it.text, it.summary, it.source_hash, it.updated_at) }
    }

    override suspend fun memory(groupId: Long): FolderMemory? = withContext(dispatcher) {
        queries.byGroup(groupId).executeAsOneOrNull()?.let {
            FolderMemory(it.group_id, it.text, it.summary, it.source_hash, it.updated_at)
        }
    }

    override suspend fun save(
        groupId: Long,
        text: String,
        summary: String,
        sourceHash: String?,
        change: String,
        now: Long,
    ): Boolean {
        val clean = FolderMemories.clean(text)
        val line = FolderMemories.cleanSummary(summary)
        // Checked before any database work, so an input that is empty after cleaning records
        // neither text nor hash.
        if (clean.isEmpty()) return false
        return withContext(dispatcher) {
            db.transactionWithResult {
                // A group that no longer exists gets no memory row, and the result is false.
                if (db.meetingGroupQueries.exists(groupId).executeAsOne() == 0L) return@transactionWithResult false
                val existing = queries.byGroup(groupId).executeAsOneOrNull()
                if (existing != null && existing.text == clean && existing.summary == line) {
                    // No real change: record the hash, but add no version.
                    queries.setHash(sourceHash, groupId)
                    return@transactionWithResult false
                }
                // Snapshot the pre-change text (empty for a first save) so it can come back.
                queries.addVersion(groupId, change.trim(), existing?.text ?: "", existing?.summary ?: "", now)
                queries.prune(groupId, 10L)
                queries.put(groupId, clean, line, sourceHash, now)
                true
            }
        }
    }

    override suspend fun touch(groupId: Long, sourceHash: String?) = withContext(dispatcher) {
        queries.setHash(sourceHash, groupId)
        Unit
    }

    /**
     * Passes the same limit of 10 that save prunes to.
     */
    override suspend fun versions(groupId: Long): List<FolderMemoryVersion> = withContext(dispatcher) {
        queries.versions(groupId, 10L).executeAsList()
            .map { FolderMemoryVersion(it.id, it.group_id, it.change_text, it.before_text, it.before_summary, it.created_at) }
    }

    override suspend fun undo(versionId: Long): Boolean = withContext(dispatcher) {
        db.transactionWithResult {
            val version = queries.version(versionId).executeAsOneOrNull()
                ?: return@transactionWithResult false
            val current = queries.byGroup(version.group_id).executeAsOneOrNull()
            // Save never stores an empty text, so an empty before-text can only come from a save
            // with no existing row, meaning the first one.
            if (version.before_text.isEmpty()) {
                // Undoing the first-ever save: there was no memory before it, so remove it.
                queries.delete(version.group_id)
            } else {
                // Keeps the current source hash and sets the row's update time to when the version
                // was recorded.
                queries.put(
                    version.group_id, version.before_text, version.before_summary,
                    current?.source_hash, version.created_at,
                )
            }
            // Removes version rows through dropFrom, starting from the one just restored.
            queries.dropFrom(version.group_id, version.id)
            true
        }
    }

    override suspend fun regenerate(groupId: Long) = withContext(dispatcher) {
        // Clears only the hash; text, summary and versions stay as they are.
        queries.setHash(null, groupId)
        Unit
    }
}
