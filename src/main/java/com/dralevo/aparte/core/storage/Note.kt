package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * A user note on a meeting, optionally anchored to a transcript line.
 */
data class Note(
    val id: Long,
    val meetingId: MeetingId,
    /** The note body. */
    val text: String,
    /** Start of the source transcript line, ms. Null for unanchored notes. */
    val anchorMs: Long?,
    /** Id of the source segment; null when the note has none. */
    val segmentId: Long?,
    /** Quoted source text shown with the note, if any. */
    val quote: String?,
    /** Local wall-clock millis when created. */
    val createdAt: Long,
    /** Local wall-clock millis when last edited. */
    val updatedAt: Long,
)
