package com.dralevo.aparte.core.storage

import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.NoteChatQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

/**
 * SQLite-backed chat history over [NoteChatQueries]. Buckets are keyed by the
 * notes-page id; a `null` id addresses every stored entry. A save lands whole
 * inside one transaction, entries are serialized as JSON, and an undecodable
 * row is skipped, never fatal.
 */
class SqlNoteChatRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : NoteChatRepository {

    private val db = AparteDatabase(driver)
    /**
     * Rows carrying fields that SavedChatEntry lacks still decode instead of being skipped.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override suspend fun load(pageId: Long?): List<SavedChatEntry> = withContext(dispatcher) {
        val rows =
            if (pageId == null) db.noteChatQueries.forEverything().executeAsList()
            else db.noteChatQueries.forPage(pageId).executeAsList()
        rows.mapNotNull { blob ->
            try {
                json.decodeFromString(SavedChatEntry.serializer(), blob)
            } catch (_: SerializationException) {
                null // undecodable row => skip it rather than crash
            } catch (_: IllegalArgumentException) {
                null
            }
        }
    }

    override suspend fun save(pageId: Long?, entries: List<SavedChatEntry>, now: Long) {
        withContext(dispatcher) {
            // The clear and the inserts commit together, so a failed insert leaves the earlier
            // rows in place.
            db.transaction {
                // Entries for a page that no longer exists are dropped rather
                // than stored as orphans.
                if (pageId != null && db.noteChatQueries.pageExists(pageId).executeAsOne() == 0L) {
                    // This leaves only the transaction block, so nothing is cleared or written.
                    return@transaction
                }
                if (pageId == null) db.noteChatQueries.clearEverything()
                else db.noteChatQueries.clearPage(pageId)
                // Only the last 200 entries in list order are stored, so saving 250 drops the
                // first 50.
                entries.takeLast(200).forEach { entry ->
                    db.noteChatQueries.insert(pageId, json.encodeToString(SavedChatEntry.serializer(), entry), now)
                }
            }
        }
    }

    override suspend fun clear(pageId: Long?) {
        withContext(dispatcher) {
            if (pageId == null) db.noteChatQueries.clearEverything()
            else db.noteChatQueries.clearPage(pageId)
        }
    }
}
