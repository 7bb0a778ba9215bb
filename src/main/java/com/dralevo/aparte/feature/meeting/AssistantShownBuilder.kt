package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.storage.AssistantMessage
import com.dralevo.aparte.core.storage.ChatFileLabel

/**
 * Builds what the assistant shows from the chat, its transcript segments and its file labels:
 * citations keyed by segment sequence and file names grouped by message.
 */
internal class AssistantShownBuilder(
    private val meetingId: MeetingId,
) {
    suspend operator fun invoke(
        messages: List<AssistantMessage>,
        segments: List<Segment>,
        labels: List<ChatFileLabel>,
    ): AssistantPresenter.Shown {
        // If two segments share a sequence number, the later one in the list keeps the citation.
        val citations = segments.associate { it.seq to Citation(it.seq, it.id, it.startMs) }
        // Labels with no message id are dropped. Names keep their list order within each message,
        // and messages without labels get no entry.
        val namedLabels =
            labels
                .mapNotNull { label -> label.messageId?.let { it to label.name } }
                .groupBy({ it.first }, { it.second })
        return AssistantPresenter.Shown(meetingId, messages, citations, namedLabels)
    }
}
