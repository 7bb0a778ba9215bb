package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.audio.AudioFailure
import com.dralevo.aparte.core.model.MeetingId

/**
 * Every state after Preparing except Failed carries the meeting id.
 */
sealed interface RecordingState {
    data object Idle : RecordingState
    data object Preparing : RecordingState
    data class Recording(val meetingId: MeetingId) : RecordingState
    data class Paused(val meetingId: MeetingId) : RecordingState
    data class Finalizing(val meetingId: MeetingId) : RecordingState
    data class Done(val meetingId: MeetingId) : RecordingState

    /**
     * The capture was interrupted: the meeting id, the audio failure behind it (if known)
     * and a message describing it.
     */
    data class Interrupted(
        val meetingId: MeetingId,
        val failure: AudioFailure?,
        val message: String,
    ) : RecordingState

    data class Failed(val reason: FailureReason, val message: String) : RecordingState

    /**
     * Only Preparing, Recording, Paused and Finalizing count as active; Idle, Done, Interrupted
     * and Failed do not.
     */
    val active: Boolean get() = this is Preparing || this is Recording || this is Paused || this is Finalizing
}
