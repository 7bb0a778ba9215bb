package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.session.SpeakerEdits

/** Move these sentences without a target speaker. */
internal suspend fun moveSentencesToNew(edits: SpeakerEdits, segmentIds: List<Long>) =
    edits.moveSentences(segmentIds, null)
