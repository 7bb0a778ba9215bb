/*
 * Keeps named voice profiles and per-speaker held voices in a SQLDelight database and exposes them
 * as suspend calls and one flow. Every one-shot call moves to the injected dispatcher with
 * withContext before touching the database. Named profiles go through the voice profile queries
 * and come back as StoredVoice via toVoice. Held voices are keyed by speaker id and go through the
 * speaker voice queries.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.SpeakerVoiceQueries
import com.dralevo.aparte.core.storage.db.VoiceProfileQueries
import com.dralevo.aparte.core.storage.db.Voice_profile
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** Store backed by SQLDelight. */
class SqlVoiceProfileStore(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : VoiceProfileStore {
    /**
     * The database wrapper is built once from the driver, and both query getters read their query
     * objects from this single instance.
     */
    private val db = AparteDatabase(driver)
    private val queries: VoiceProfileQueries get() = db.voiceProfileQueries
    private val speakers: SpeakerVoiceQueries get() = db.speakerVoiceQueries

    override suspend fun voices(): List<StoredVoice> = withContext(dispatcher) {
        queries.all().executeAsList().map { it.toVoice() }
    }

    /**
     * The flow re-runs the all() query when SQLDelight reports a change to its tables, maps the
     * rows on the dispatcher, and reduces each voice to its summary.
     */
    override fun observe(): Flow<List<VoiceSummary>> =
        queries.all().asFlow().mapToList(dispatcher).map { rows -> rows.map { it.toVoice().summary } }

    override suspend fun byId(id: Long): StoredVoice? = withContext(dispatcher) {
        queries.byId(id).executeAsOneOrNull()?.toVoice()
    }

    override suspend fun byName(name: String): StoredVoice? = withContext(dispatcher) {
        // Leading and trailing whitespace is trimmed before the lookup, so "  alto " searches for
        // "alto".
        queries.byName(name.trim()).executeAsOneOrNull()?.toVoice()
    }

    override suspend fun insert(name: String, sealed: ByteArray, speechMs: Long, now: Long): Long =
        withContext(dispatcher) {
            // The insert and the lastId read share one transaction, so the returned id belongs to
            // this row; created and updated both start at now.
            db.transactionWithResult {
                queries.insert(name, sealed, speechMs, now, now)
                queries.lastId().executeAsOne()
            }
        }

    override suspend fun update(id: Long, sealed: ByteArray, speechMs: Long, meetings: Int, now: Long) {
        withContext(dispatcher) {
            // Meetings is widened to Long for the column, and id comes last as the row selector.
            queries.update(sealed, speechMs, meetings.toLong(), now, id)
        }
    }

    override suspend fun rename(id: Long, name: String, now: Long) {
        withContext(dispatcher) { queries.rename(name, now, id) }
    }

    override suspend fun delete(id: Long) {
        withContext(dispatcher) { queries.delete(id) }
    }

    override suspend fun deleteAll() {
        withContext(dispatcher) { queries.deleteAll() }
    }

    override suspend fun count(): Int = withContext(dispatcher) {
        queries.count().executeAsOne().toInt()
    }

    override suspend fun hold(speakerId: Long, sealed: ByteArray, speechMs: Long, now: Long) {
        withContext(dispatcher) { speakers.hold(speakerId, sealed, speechMs, now) }
    }

    override suspend fun held(speakerId: Long): HeldVoice? = withContext(dispatcher) {
        // Returns null when the speaker has no held row.
        speakers.byId(speakerId).executeAsOneOrNull()
            ?.let { HeldVoice(it.speaker_id, it.vector, it.speech_ms, it.created_at) }
    }

    override suspend fun letGo(speakerId: Long) {
        withContext(dispatcher) { speakers.remove(speakerId) }
    }

    override suspend fun letGoBefore(at: Long) {
        withContext(dispatcher) { speakers.removeBefore(at) }
    }

    override suspend fun letGoAll() {
        withContext(dispatcher) { speakers.removeAll() }
    }

    override suspend fun heldCount(): Int = withContext(dispatcher) {
        speakers.count().executeAsOne().toInt()
    }

    /**
     * The stored vector column is exposed as sealed, and meetings is narrowed back to Int.
     */
    private fun Voice_profile.toVoice() = StoredVoice(
        id = id,
        name = name,
        sealed = vector,
        speechMs = speech_ms,
        meetings = meetings.toInt(),
        createdAt = created_at,
        updatedAt = updated_at,
    )
}
