package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.LabeledRange
import com.dralevo.aparte.core.diarization.WordSpeakerCut
import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.NewSegment
import com.dralevo.aparte.core.storage.SpeakerNames

class RecordingSession private constructor(
    private val repository: MeetingRepository,
    private val settings: PipelineSettings,
    private val voices: VoiceProfiles?,
) : RecorderControl, SpeakerCorrections {

    private var tracker: SpeakerTracker? = null
    internal var book: SpeakerBook? = null

    // Voice anchors per speaker id.
    private val anchors = mutableMapOf<Long, FloatArray>()

    // Speakers whose voice is enrolled under their name once no tracker runs.
    private val held = mutableSetOf<Long>()

    internal val live = LiveTranscript()

    private companion object

    /** Splits a meeting's system segments where the speaker changes within [ranges]. */
    private suspend fun recut(id: Long, ranges: List<LabeledRange>): List<Segment> {
        val out = mutableListOf<Segment>()
        // Only system segments are returned; other sources are left out of the result.
        for (segment in repository.segments(id).filter { it.source == SourceKind.SYSTEM }) {
            // Segments with a user-set speaker or edited text are never cut.
            val pieces = if (segment.speakerSource == SpeakerSource.USER || segment.edited) {
                emptyList()
            } else {
                WordSpeakerCut.cut(segment.words, near(ranges, segment), settings.diarization)
            }
            // Zero or one piece means there is no speaker change, so the stored segment is kept
            // unchanged.
            if (pieces.size <= 1) { out.add(segment); continue }

            // The first part keeps the segment's start and the last keeps its end, so the parts
            // still cover the whole segment. For example, a 1000–5000 segment cut into 1200–2500
            // and 2600–4800 is stored as 1000–2500 and 2600–5000.
            val parts = pieces.mapIndexed { i, piece ->
                NewSegment(
                    startMs = if (i == 0) segment.startMs else piece.startMs,
                    endMs = if (i == pieces.lastIndex) segment.endMs else piece.endMs,
                    text = piece.words.joinToString(" ") { it.text },
                    words = piece.words,
                    source = SourceKind.SYSTEM,
                    speakerId = segment.speakerId,
                    speakerSource = segment.speakerSource,
                )
            }
            val saved = repository.splitSegment(segment.id, parts)
            // The live transcript takes the ids returned by the repository, so later corrections
            // match stored rows.
            live.split(segment.id, saved.map { LivePart(it.startMs, it.endMs, it.text, it.speakerId, it.id) })
            out.addAll(saved)
        }
        return out
    }

    /** Ranges within two seconds of [segment], or all of [ranges] if none are. */
    private fun near(ranges: List<LabeledRange>, segment: Segment): List<LabeledRange> {
        val pad = 2_000L
        // Keeps ranges that overlap the segment widened by the pad on each side. A 10000–12000
        // segment keeps ranges ending after 8000 and starting before 14000.
        val nearby = ranges.filter { it.endMs > segment.startMs - pad && it.startMs < segment.endMs + pad }
        return nearby.ifEmpty { ranges }
    }

    override suspend fun mergeSpeakers(from: Int, into: Int) = correct {
        val speakers = book ?: return@correct
        val pair = speakers.merge(from, into) ?: return@correct
        val (fromId, intoId) = pair
        live.replaceSpeaker(fromId, intoId)
        // The merged speaker's anchor moves over unless the target already has one.
        anchors.remove(fromId)?.let { if (!anchors.containsKey(intoId)) anchors[intoId] = it }
    }

    override suspend fun moveSentences(segmentIds: List<Long>, to: Int?) = correct(moveSentencesChange(segmentIds, this, to))

    override suspend fun nameSpeaker(ordinal: Int, name: String?) = correct {
        val names = book ?: return@correct
        val id = names.idOf(ordinal) ?: return@correct
        val clean = SpeakerNames.clean(name)
        // Re-typing the name the voice was already recognised as changes nothing.
        if (names.recognized(id) && clean != null && clean.equals(names.name(id), ignoreCase = true)) {
            return@correct
        }
        // A recognised voice given another name is refused.
        if (names.recognized(id)) {
            refuse(id)
        }
        names.name(ordinal, clean)
        // Clearing the name also drops the speaker's anchor.
        if (clean == null) { anchors.remove(id); return@correct }
        anchor(id)
        // A held speaker's voice is enrolled under the new name once no tracker runs.
        if (tracker == null && id in held) {
            // A failed enrolment is ignored, and the speaker is still no longer held.
            voices?.also { profiles -> runCatching { profiles.named(id, clean) } }
            held.remove(id)
        }
        // Other speakers recognised under the same name are refused and cleared.
        for (other in names.ids()) {
            if (other != id && names.recognized(other) &&
                names.name(other).equals(clean, ignoreCase = true)
            ) {
                refuse(other)
                names.set(other, null, NameSource.VOICE, null)
            }
        }
    }

}
