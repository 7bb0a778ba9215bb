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

    /** Inserts a note at [at]; returns the stored row, or null when its text is refused. */
    suspend fun create(note: NewNote, at: Long): Note?

    /** Edits a note's body at [at]; returns whether it was updated. */
    suspend fun update(id: Long, text: String, at: Long): Boolean

    /** Removes a note. */
    suspend fun delete(id: Long)
}
