package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerEdits

/** Reject the voice assigned to this speaker. */
internal suspend fun rejectVoice(edits: SpeakerEdits, current: Int) =
    edits.rejectVoice(current)
