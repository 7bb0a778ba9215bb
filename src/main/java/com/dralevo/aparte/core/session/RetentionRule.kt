package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus

/**
 * The retention decision: which finished meetings have expired.
 *
 * Only DONE and INTERRUPTED meetings are considered; meetings still in
 * progress are never selected.
 */
object RetentionRule {
    private val FINISHED = setOf(MeetingStatus.DONE, MeetingStatus.INTERRUPTED)

    /**
     * The cutoff is inclusive: a meeting exactly one period old expires. Ids in keep are never
     * returned.
     */
    fun expired(
        meetings: List<Meeting>,
        period: RetentionPeriod,
        nowEpochMs: Long,
        keep: Set<MeetingId> = emptySet(),
    ): List<Meeting> = meetings.filter { meeting ->
        meeting.status in FINISHED && meeting.id !in keep &&
            nowEpochMs - reference(meeting) >= period.millis
    }

    /**
     * A meeting with no end time is aged from its start time.
     */
    fun reference(meeting: Meeting): Long = meeting.endedAtEpochMs ?: meeting.startedAtEpochMs
}
