package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.core.model.MeetingId
import kotlinx.coroutines.flow.Flow

/** Hand each ended meeting to the assistant. */
internal suspend fun NoteAssistant.forwardEndedMeetings(endedMeetings: Flow<MeetingId>) = endedMeetings.collect { transcriptEnded(it) }
