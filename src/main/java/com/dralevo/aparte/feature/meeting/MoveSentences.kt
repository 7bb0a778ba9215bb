package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerEdits

/** Move these sentences to another speaker. */
internal suspend fun moveSentences(edits: SpeakerEdits, segmentIds: List<Long>, other: Int) =
    edits.moveSentences(segmentIds, other)
