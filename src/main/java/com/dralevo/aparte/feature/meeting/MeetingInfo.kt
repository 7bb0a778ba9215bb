package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus

/**
 * The full detail of one finished meeting.
 *
 * Pure data: mint it in one place, format at the view.
 */
data class MeetingInfo(
    /** The meeting being shown. */
    val meetingId: MeetingId,
    /** When the meeting started, epoch millis. */
    val startedAtEpochMs: Long,
    /** Meeting length in millis. */
    val durationMs: Long,
    /** How it ended. */
    val status: MeetingStatus,
    /** Why it ended, when known. */
    val endReason: EndReason? = null,
    /** The meeting's type label, when there is one. */
    val type: String? = null,
    /** Named group the meeting belongs to, when sorted. */
    val group: String? = null,
    /** How many named voices took part. */
    val named: Int = 0,
    /** Per-voice share of the talk time. */
    val talk: List<TalkShare> = emptyList(),
    /** Measured silence time over the meeting, millis. */
    val silenceMs: Long = 0L,
    /** The measured on-device AI use over the meeting. */
    val ai: AiUse = AiUse(),
    /** How many notes were saved during the meeting. */
    val notes: Int = 0,
) {
    /** Number of people in the talk split. */
    val people: Int get() = talk.size
}
