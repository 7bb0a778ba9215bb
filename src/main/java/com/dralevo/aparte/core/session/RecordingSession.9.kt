package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.KnownVoice
import com.dralevo.aparte.core.diarization.SpeakerPiece
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.model.TimedWord
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewSegment

class RecordingSession(
    private val repository: MeetingRepository,
    private val voices: VoiceProfiles?,
    internal val live: LiveTranscript,
) : RecorderControl, SpeakerCorrections {

    private companion object

    private var book: SpeakerBook? = null

    private var known: List<KnownVoice> = emptyList()

    /**
     * Stores a decoded span as one segment per speaker piece, publishes the parts to the
     * live transcript and applies the speaker names promoted from the visible speakers.
     */
    // Resolve speakers per decoded piece, not per merged span. A span the decoder did
    // not cut at all resolves as one piece.
    private suspend fun finalWithSpeakers(
        id: Long,
        span: DecodeRequest,
        text: String,
        words: List<TimedWord>,
        tracker: SpeakerTracker,
    ) {
        // Without a speaker book the span is neither stored nor published.
        val book = book ?: return
        val pieces = tracker.pieces(span.spans, words)
        val parts = ArrayList<LivePart>()
        // No pieces: the whole span becomes one turn without a label.
        val turns = if (pieces.isEmpty()) listOf<SpeakerPiece?>(null) else pieces
        turns.forEachIndexed { index, piece ->
            val marked = turns.size > 1
            // The first turn starts with the span and the last one ends with it.
            val start = if (index == 0 || piece == null) span.startMs else piece.startMs
            // With span 1000–5200 and pieces 1200–3400 and 3400–5000, the turns become 1000–3400
            // and 3400–5200; a single piece keeps the full span.
            val end = if (!marked || piece == null || index == turns.lastIndex) span.endMs else piece.endMs
            // A lone turn keeps the decoder's trimmed text rather than the piece's words.
            val line = if (marked && piece != null) piece.words.joinToString(" ") { it.text } else text.trim()
            val upstream = piece?.label
            val named = book.speakerOf(upstream)
            val segment = repository.appendSegment(
                meetingId = id,
                segment = NewSegment(
                    startMs = start,
                    endMs = end,
                    text = line,
                    words = piece?.words ?: words,
                    source = SourceKind.SYSTEM,
                    speaker = named,
                    speakerSource = named?.let { SpeakerSource.AUTO },
                ),
            )
            // A labelled turn without a known speaker waits for a name.
            if (named == null && upstream != null) book.wait(upstream, segment.id)
            parts += LivePart(
                startMs = start,
                endMs = end,
                text = line,
                speaker = named,
                segmentId = segment.id,
            )
        }
        // Published once, after every turn is stored, so each part carries its segment id.
        live.final(SourceKind.SYSTEM, span.sentenceId, parts)
        // Apply the names promoted from the speakers the tracker now sees.
        for ((speaker, spokenIds) in book.promote(tracker.visible())) {
            live.setSpeaker(spokenIds, speaker)
        }
        recognize(tracker, false)
    }

    // Any failure while reading the voice profiles means no known voices.
    private suspend fun loadKnown(): List<KnownVoice> {
        val voices = voices ?: return emptyList()
        // A failed purge is ignored and loading goes on.
        runCatching { voices.purge() }
        // A failed check counts as disabled.
        if (!runCatching { voices.enabled() }.getOrDefault(false)) return emptyList()
        return runCatching { voices.known() }.getOrDefault(emptyList())
    }
}
