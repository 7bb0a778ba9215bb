package com.dralevo.aparte.feature.recorder

import com.dralevo.aparte.core.model.MeetingId

/**
 * The meeting whose pipeline is alive right now. Carries no transcript text - it is a
 * navigation pointer.
 */
data class OngoingTranscript(
    val meetingId: MeetingId,
    val title: String,
    val phase: OngoingPhase,
    val elapsedMs: Long,
    val pageId: Long? = null,
    val note: String? = null,
)
