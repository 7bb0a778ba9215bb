/*
 * Stores and reads meeting notes in a SQLDelight database and converts the generated rows into
 * model notes tagged with a MeetingId. Reads come either as a one-off list or as a flow that
 * re-runs the query when it is notified of changes. Writes first pass text through
 * MeetingNotes.clean, and all database work runs on the injected dispatcher.
 */
package com.dralevo.aparte.core.storage

import app.cash.sqldelight.coroutines.asFlow
import app.cash.sqldelight.coroutines.mapToList
import app.cash.sqldelight.db.SqlDriver
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.storage.db.AparteDatabase
import com.dralevo.aparte.core.storage.db.NoteQueries
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.withContext

/**
 * SQLDelight-backed [NoteRepository]: a thin adapter over the generated
 * [NoteQueries], with rich [Note] rows and the
 * [com.dralevo.aparte.core.model.MeetingId] tag kept out of the SQL column
 * boundary.
 */
class SqlNoteRepository(
    driver: SqlDriver,
    private val dispatcher: CoroutineDispatcher,
) : NoteRepository {
    private val db = AparteDatabase(driver)
    /**
     * The getter reads db.noteQueries on each access, while the database itself is built once per
     * repository.
     */
    private val queries get() = db.noteQueries

    /**
     * Each change notification re-runs forMeeting on the dispatcher and emits a freshly mapped
     * list.
     */
    override fun observe(meetingId: MeetingId): Flow<List<Note>> =
        queries
            .forMeeting(meetingId.value)
            .asFlow()
            .mapToList(dispatcher)
            .map { rows -> rows.map { it.toNote() } }

    override suspend fun notes(meetingId: MeetingId): List<Note> =
        withContext(dispatcher) {
            queries.forMeeting(meetingId.value).executeAsList().map { it.toNote() }
        }

    override suspend fun create(
        note: NewNote,
        at: Long,
    ): Note? {
        // When MeetingNotes.clean yields null, nothing is written and the caller gets null instead
        // of a note.
        val text = MeetingNotes.clean(note.text) ?: return null
        return withContext(dispatcher) {
            // Insert, lastId and byId share one transaction, so the id that is read back belongs
            // to the row just inserted.
            db.transactionWithResult {
                // A negative anchor is stored as 0 (for example, -250 becomes 0), and a null
                // anchor stays null.
                queries.insert(
                    meeting_id = note.meetingId.value,
                    text = text,
                    anchor_ms = note.anchorMs?.coerceAtLeast(0L),
                    segment_id = note.segmentId,
                    quote = MeetingNotes.quote(note.quote),
                    created_at = at,
                    updated_at = at,
                )
                val id = queries.lastId().executeAsOne()
                queries.byId(id).executeAsOneOrNull()?.toNote()
            }
        }
    }

    override suspend fun update(
        id: Long,
        text: String,
        at: Long,
    ): Boolean {
        // The result reports only whether the text passed cleaning, not whether any row had this
        // id.
        val cleaned = MeetingNotes.clean(text) ?: return false
        withContext(dispatcher) { queries.update(text = cleaned, updatedAt = at, id = id) }
        return true
    }

    override suspend fun delete(id: Long) {
        withContext(dispatcher) { queries.delete(id) }
    }

    /**
     * Copies each generated column into the model note and wraps the raw meeting_id in MeetingId.
     */
    private fun com.dralevo.aparte.core.storage.db.Note.toNote(): Note =
        Note(
            id = id,
            meetingId = MeetingId(meeting_id),
            text = text,
            anchorMs = anchor_ms,
            segmentId = segment_id,
            quote = quote,
            createdAt = created_at,
            updatedAt = updated_at,
        )
}
