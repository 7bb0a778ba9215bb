package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/**
 * A finished meeting with a saved plan.
 */
data class PlanSource(
    val meetingId: MeetingId,
    val title: String?,
    val startedAtEpochMs: Long,
    val plan: InterviewPlan,
)
