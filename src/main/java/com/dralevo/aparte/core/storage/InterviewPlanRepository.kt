package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

import kotlinx.coroutines.flow.Flow

/**
 * The per-meeting structured interview plan. Observed so a screen updates when
 * another surface edits the same meeting.
 */
interface InterviewPlanRepository {
    /**
     * Null means the meeting has no plan; emits again when another surface edits the same meeting.
     */
    fun observe(meetingId: MeetingId): Flow<InterviewPlan?>

    /**
     * One-shot read of the value observe emits.
     */
    suspend fun plan(meetingId: MeetingId): InterviewPlan?

    suspend fun save(meetingId: MeetingId, plan: InterviewPlan, now: Long)

    /**
     * Other meetings' plans, offered as sources to copy from, at most [limit].
     */
    suspend fun others(meetingId: MeetingId, limit: Int = 20): List<PlanSource>
}
