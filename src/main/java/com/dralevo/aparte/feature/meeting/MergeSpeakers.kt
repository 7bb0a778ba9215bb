package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerEdits

/** Merge two speakers. */
internal suspend fun mergeSpeakers(edits: SpeakerEdits, current: Int, other: Int) =
    edits.mergeSpeakers(current, other)
