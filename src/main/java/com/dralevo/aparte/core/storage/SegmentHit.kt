package com.dralevo.aparte.core.storage

import com.dralevo.aparte.core.model.MeetingId

/** A transcript segment that matched a search. */
data class SegmentHit(
    val meetingId: MeetingId,
    val segmentId: Long,
    val seq: Int,
    val startMs: Long,
    val snippet: String,
)
