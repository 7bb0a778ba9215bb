package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId

/** Per-live-meeting insight bookkeeping and the user's pause control. */
data class InsightLive(
    val meetingId: MeetingId? = null,
    val paused: Boolean = false,
    val used: Int = 0,
    val limit: Int = 20,
)
