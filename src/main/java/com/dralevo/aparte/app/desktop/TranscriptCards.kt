/*
 * Makes pure transcript card decisions: mode maps meeting ids and recorder phase to a card state,
 * and live turns live sentences into at most the two newest non-empty lines.
 */
package com.dralevo.aparte.app.desktop

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.feature.meeting.MeetingStrings
import com.dralevo.aparte.feature.recorder.RecorderPhase

/** Pure card decisions for the transcript card. */
internal object TranscriptCards {
    /**
     * The checks run in order, so the active meeting beats review: an id equal to both active and
     * session never yields REVIEW.
     */
    fun mode(
        id: MeetingId?,
        active: MeetingId?,
        session: MeetingId?,
        phase: RecorderPhase,
        reviewing: Boolean,
    ): TranscriptCardMode = when {
        id == null -> TranscriptCardMode.MISSING
        id == active && phase == RecorderPhase.PAUSED -> TranscriptCardMode.PAUSED
        id == active && phase == RecorderPhase.FINALIZING -> TranscriptCardMode.FINALIZING
        id == active -> TranscriptCardMode.RECORDING
        id == session && reviewing -> TranscriptCardMode.REVIEW
        else -> TranscriptCardMode.SAVED
    }

    fun live(sentences: List<LiveSentence>): List<TranscriptCardLine> = sentences
        .mapNotNull { sentence ->
            val source = sentence.text.ifBlank { sentence.caption }.trim()
            if (source.isEmpty()) return@mapNotNull null
            val speaker = sentence.name
                ?: if (sentence.channel == SourceKind.MICROPHONE) {
                    MeetingStrings.YOU
                } else {
                    MeetingStrings.MEETING
                }
            TranscriptCardLine(speaker, source, sentence.final)
        }
        .takeLast(2)
}
