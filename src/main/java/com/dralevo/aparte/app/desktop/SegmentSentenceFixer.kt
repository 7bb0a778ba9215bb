/*
 * Binds a fixed meeting to a SentenceFix, so callers of SentenceFixer give only a segment id and
 * text.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.ai.skills.SentenceFix
import com.dralevo.aparte.ai.skills.SentenceFixResult
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.feature.meeting.SentenceFixer

internal class SegmentSentenceFixer(
    private val fix: SentenceFix,
    private val shown: MeetingId,
) : SentenceFixer {
    /**
     * Every call uses the same shown meeting from construction, and fix.fix's result is returned
     * directly.
     */
    override suspend fun fix(segmentId: Long, text: String): SentenceFixResult = fix.fix(shown, segmentId, text)
}
