/*
 * Adapts SentenceFix to SentenceFixer by binding one fixed meeting id, so callers give only a
 * segment id and text; the suspending call's result is returned unchanged.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.SentenceFixResult
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.SentenceFixer

/** Fixes a transcript line of the target meeting. */
internal class TranscriptSentenceFixer(
    private val sentenceFix: SentenceFix,
    private val target: MeetingId,
) : SentenceFixer {
    override suspend fun fix(segmentId: Long, text: String): SentenceFixResult =
        sentenceFix.fix(target, segmentId, text)
}
