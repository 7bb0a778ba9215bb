package com.dralevo.aparte.feature.notes

import com.dralevo.aparte.ai.skills.ContextBuilder
import com.dralevo.aparte.ai.skills.NoteMeeting
import com.dralevo.aparte.core.common.Language
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.storage.MeetingRepository

/** The transcripts of the meetings a note shows as cards, for the assistant beside it. */
class NoteTranscripts(private val meetings: MeetingRepository) {

    /** Each meeting embedded in [text], in order, with its transcript; unknown meetings are left out. */
    suspend fun of(text: String): List<NoteMeeting> = NoteLinks.embedded(text).mapNotNull { uid ->
        val id = meetings.idOf(uid) ?: return@mapNotNull null
        val meeting = meetings.meeting(id) ?: return@mapNotNull null
        val speakers = meetings.speakers(id.value)
        NoteMeeting(
            meeting.title.orEmpty(),
            meeting.startedAtEpochMs,
            meeting.status == MeetingStatus.RECORDING,
            ContextBuilder.transcript(
                meetings.segments(id).orEmpty(),
                speakers.associate { it.id to it.ordinal },
                Language.current,
                speakers.mapNotNull { s -> s.name?.let { s.id to it } }.toMap(),
            ),
        )
    }
}
