package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow

/**
 * Reads and writes a meeting's notes.
 */
interface NoteRepository {

    /** Reactive list of a meeting's notes. */
    fun observe(meetingId: MeetingId): Flow<List<Note>>

    /** One-shot read of a meeting's notes. */
    suspend fun notes(meetingId: MeetingId): List<Note>

    /** Inserts a note at [now]; returns the stored row. */
    suspend fun create(note: NewNote, now: Long): Note

    /** Edits a note's body at [now]; returns whether it was updated. */
    suspend fun update(id: Long, text: String, now: Long): Boolean

    /** Removes a note. */
    suspend fun delete(id: Long)
}
