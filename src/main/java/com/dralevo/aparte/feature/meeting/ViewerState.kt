package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.session.VoiceReadiness

/** Everything the meeting viewer currently shows.
 *
 *  `voices` maps a key to the [VoiceReadiness] of that voice. */
data class ViewerState(
    val meetingId: MeetingId? = null,
    val header: MeetingHeader? = null,
    val startedAtEpochMs: Long? = null,
    val sentences: List<LiveSentence> = emptyList(),
    val focus: MeetingFocus? = null,
    val voices: Map<Int, VoiceReadiness> = emptyMap(),
)
