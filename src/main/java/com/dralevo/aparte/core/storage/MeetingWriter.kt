package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.LanguageHint
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.Segment

/**
 * The write side of [MeetingRepository]: starting a meeting, the segments it accumulates,
 * the meeting attributes the user edits, and deleting it.
 */
interface MeetingWriter {
    /**
     * Create a meeting, by default in [MeetingStatus.RECORDING], and return its id. [typeId]
     * is the meeting type it was started as.
     */
    suspend fun create(
        startedAtEpochMs: Long,
        language: LanguageHint,
        title: String? = null,
        context: String? = null,
        typeId: String? = null,
        groupId: Long? = null,
        status: MeetingStatus = MeetingStatus.RECORDING,
    ): MeetingId

    /**
     * Start the planned meeting [id] with the given details. Returns whether it was started.
     */
    suspend fun startPlanned(
        id: MeetingId,
        startedAtEpochMs: Long,
        language: LanguageHint,
        title: String?,
        context: String?,
        typeId: String?,
        groupId: Long?,
    ): Boolean

    /**
     * Set the meeting's prep, or clear it when [prep] is null.
     */
    suspend fun setPrep(id: MeetingId, prep: String?)

    /** Append one finished segment to a meeting. */
    suspend fun appendSegment(meetingId: MeetingId, segment: NewSegment): Segment

    /**
     * Change a meeting's status without touching its segments or its timing.
     */
    suspend fun updateStatus(meetingId: MeetingId, status: MeetingStatus)

    /** Mark a meeting finished, recording how and when it ended. */
    suspend fun finish(
        meetingId: MeetingId,
        status: MeetingStatus,
        endedAtEpochMs: Long,
        durationMs: Long,
        endReason: EndReason? = null,
    )

    /**
     * Mark any meeting left unfinished as interrupted. Returns the ids it interrupted.
     */
    suspend fun interruptUnfinished(nowEpochMs: Long): List<MeetingId>

    /** Split one saved segment into [pieces]. */
    suspend fun splitSegment(segmentId: Long, pieces: List<NewSegment>): List<Segment>

    /**
     * Change a saved segment's text after recording.
     *
     * [model] names the model that produced [text] when it came out of one; hand-typed edits
     * pass `null`.
     */
    suspend fun editSegment(segmentId: Long, text: String, model: String? = null): Segment?

    /**
     * Restore a segment to the wording it was transcribed with.
     */
    suspend fun restoreSegment(segmentId: Long): Segment?

    /**
     * Change a meeting's title.
     */
    suspend fun renameMeeting(id: MeetingId, title: String?)

    /**
     * Set the meeting's title only if it has none yet. Returns true when the title was written.
     */
    suspend fun nameIfUnnamed(id: MeetingId, title: String): Boolean

    /** Set the meeting's free-text context, or clear it (null). */
    suspend fun setContext(id: MeetingId, context: String?)

    /** Assign the meeting to a type, or clear it (null). */
    suspend fun setType(id: MeetingId, typeId: String?)

    /**
     * Delete a meeting and everything that belongs to it.
     */
    suspend fun deleteMeeting(id: MeetingId)

    /**
     * Remove the local copy of a meeting.
     */
    suspend fun deleteLocalCopy(id: MeetingId)
}
