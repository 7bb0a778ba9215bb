/*
 * Turns stored segments and speakers into final LiveSentence lists, and follows one open meeting
 * by combining three repository flows into a single ViewerState. The collector launched by open
 * writes the state and also keeps the latest Meeting in a field. Every edit method checks that
 * field through editable(), so edits do nothing until the meeting has first been emitted, while it
 * is still recording or finalizing, or after close. Each edit reads speakers or segments fresh
 * from the repository rather than from the state.
 */
package com.dralevo.aparte.feature.meeting

import com.dralevo.aparte.core.model.Segment
import com.dralevo.aparte.core.model.Speaker
import com.dralevo.aparte.core.session.LiveSentence
import com.dralevo.aparte.core.common.AlwaysWritable
import com.dralevo.aparte.core.common.MeasureStage
import com.dralevo.aparte.core.common.Measurements
import com.dralevo.aparte.core.common.MeetingTime
import com.dralevo.aparte.core.common.TimeFormat
import com.dralevo.aparte.core.common.WriteAccess
import com.dralevo.aparte.core.common.allows
import com.dralevo.aparte.core.model.Meeting
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.MeetingStatus
import com.dralevo.aparte.core.model.SpeakerSource
import com.dralevo.aparte.core.session.SentenceText
import com.dralevo.aparte.core.session.SpeakerEdits
import com.dralevo.aparte.core.session.VoiceProfiles
import com.dralevo.aparte.core.session.VoiceReadiness
import com.dralevo.aparte.core.storage.MeetingRepository
import com.dralevo.aparte.core.storage.SpeakerColors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Os trechos gravados de uma reunião como falas finais, cada uma com a sua pessoa.
 */
fun sentences(segments: List<Segment>, speakers: List<Speaker>): List<LiveSentence> {
    val byId = speakers.associateBy { it.id }
    // Order is kept and every sentence is final; both sentenceId and segmentId take the segment's
    // id.
    return segments.map { segment ->
        val speaker = segment.speakerId?.let(byId::get)
        LiveSentence(
            channel = segment.source,
            sentenceId = segment.id,
            startMs = segment.startMs,
            endMs = segment.endMs,
            text = segment.text,
            final = true,
            speaker = speaker?.ordinal,
            segmentId = segment.id,
            name = speaker?.name,
            recognized = speaker?.recognized ?: false,
            original = segment.original,
            editedModel = segment.editedModel,
        )
    }
}

/**
 * Opens one meeting and keeps its page live while the meeting, its segments and its speakers
 * change.
 */
class MeetingViewer(
    private val repository: MeetingRepository,
    private val format: TimeFormat,
    private val scope: CoroutineScope,
    private val measurements: Measurements = Measurements.NONE,
    private val onNamed: (MeetingId) -> Unit = {},
    private val access: WriteAccess = AlwaysWritable,
    /** The voice profiles, if any; a failing profile store never fails the page. */
    private val voices: VoiceProfiles? = null,
) : SpeakerEdits {

    private val _state = MutableStateFlow(ViewerState())
    val state: StateFlow<ViewerState> = _state.asStateFlow()

    // job is the running collector for the open meeting; meeting is the last value it received,
    // and editable() relies on it.
    private var job: Job? = null
    private var meeting: Meeting? = null

    /** Opens [id] and keeps the page live; re-opening the same meeting only moves the focus. */
    fun open(id: MeetingId, focusSegmentId: Long?, request: Long) {
        val focus = MeetingFocus(focusSegmentId, request)
        // When the same meeting is already being followed, the flows keep running and only the
        // focus changes, so a repeated open does not reload anything.
        if (_state.value.meetingId == id && job?.isActive == true) {
            _state.update { it.copy(focus = focus) }
            return
        }
        // The old collector is cancelled before the state is reset, and meeting is cleared so
        // edits are refused until the new meeting arrives.
        job?.cancel()
        meeting = null
        _state.value = ViewerState(meetingId = id, focus = focus)
        // The time of the request is taken before the launch, and measured makes sure MEETING_OPEN
        // is recorded just once, at the first emission that has a meeting.
        val requested = measurements.now()
        var measured = false
        job = scope.launch {
            // combine emits only after all three flows have each produced a value, then again
            // whenever any of them changes.
            combine(
                repository.observeMeetings().map { all -> all.firstOrNull { it.id == id } },
                repository.observeSegments(id),
                repository.observeSpeakers(id.value),
            ) { meeting, segments, speakers -> Triple(meeting, segments, speakers) }
                .collect { (meeting, segments, speakers) ->
                    if (_state.value.meetingId != id) return@collect
                    // The field is stored even when it is null, so editable() refuses edits once
                    // the meeting has disappeared.
                    this@MeetingViewer.meeting = meeting
                    // This runs before update because held suspends, and update takes a plain
                    // function that may run more than once.
                    val ready = held(speakers)
                    _state.update {
                        // The id is checked again inside update, because close or another open may
                        // have replaced the state since the check above.
                        if (it.meetingId != id) {
                            it
                        } else if (meeting == null) {
                            ViewerState()
                        } else {
                            it.copy(
                                header = header(meeting, speakers),
                                startedAtEpochMs = meeting.startedAtEpochMs,
                                sentences = sentences(segments, speakers),
                                voices = ready,
                            )
                        }
                    }
                    if (meeting != null && !measured) {
                        measured = true
                        measurements.since(MeasureStage.MEETING_OPEN, requested, "segments" to segments.size)
                    }
                    // The meeting is gone: stop following it.
                    if (meeting == null) cancel()
                }
        }
    }

    fun close() {
        job?.cancel()
        job = null
        meeting = null
        _state.value = ViewerState()
    }

    // Ordinals are resolved to speaker ids from a fresh read; an unknown ordinal, or two ordinals
    // on the same speaker, ends the call without any write. The merge runs first and the prune
    // after it.
    override suspend fun mergeSpeakers(from: Int, into: Int) {
        val id = editable() ?: return
        val people = repository.speakers(id.value)
        val source = people.firstOrNull { speaker -> speaker.ordinal == from } ?: return
        val target = people.firstOrNull { speaker -> speaker.ordinal == into } ?: return
        if (source.id == target.id) return
        repository.mergeSpeakers(id.value, source.id, target.id)
        repository.pruneSpeakers(id.value)
    }

    override suspend fun moveSentences(segmentIds: List<Long>, to: Int?) {
        val id = editable() ?: return
        // A speaker to move them to, or a new one to move them into.
        if (segmentIds.isEmpty()) return
        val people = repository.speakers(id.value)
        val target = if (to != null) {
            people.firstOrNull { speaker -> speaker.ordinal == to } ?: return
        } else {
            // The new ordinal is one past the highest: for ordinals 1, 2 and 4 it is 5, and with
            // no speakers it is 1. Its colour comes from that ordinal.
            val ordinal = (people.maxOfOrNull { speaker -> speaker.ordinal } ?: 0) + 1
            repository.createSpeaker(id.value, ordinal, SpeakerColors.of(ordinal))
        }
        repository.assignSpeaker(segmentIds, target.id, SpeakerSource.USER)
        repository.pruneSpeakers(id.value)
    }

    override suspend fun nameSpeaker(ordinal: Int, name: String?) {
        val id = editable() ?: return
        val people = repository.speakers(id.value)
        val person = people.firstOrNull { it.ordinal == ordinal } ?: return
        // A failing profile store must not keep the name from being saved.
        if (name != null) voices?.let { runCatching { it.named(person.id, name) } }
        repository.nameSpeaker(id.value, person.id, name)
        if (name != null) onNamed(id)
    }

    override suspend fun rejectVoice(ordinal: Int) {
        val id = editable() ?: return
        val people = repository.speakers(id.value)
        val person = people.firstOrNull { it.ordinal == ordinal } ?: return
        // This only applies to a speaker marked as recognized; it clears that speaker's name by
        // saving null.
        if (!person.recognized) return
        repository.nameSpeaker(id.value, person.id, null)
    }

    /**
     * Replaces [span] of a line's text with [text]. [model] names what made the edit, if anything.
     */
    override suspend fun editSentence(segmentId: Long, span: IntRange?, text: String, model: String?) {
        val id = editable() ?: return
        // The current text is read so that the span can be replaced within it; an id that does not
        // belong to this meeting ends the call.
        val segments = repository.segments(id)
        val segment = segments.firstOrNull { whole -> whole.id == segmentId } ?: return
        repository.editSegment(segmentId, SentenceText.replace(segment.text, span, text), model)
    }

    /** Puts a line back to its original text. */
    override suspend fun restoreSentence(segmentId: Long) {
        // Only the writable check gates this; the segment id goes straight to the repository.
        if (editable() == null) return
        repository.restoreSegment(segmentId)
    }

    /** Marks as ready every speaker whose voice the profile store holds. */
    private suspend fun held(speakers: List<Speaker>): Map<Int, VoiceReadiness> {
        // With no store, or when held fails, the map is empty. Only READY entries are ever
        // produced, so MeetingStrings.voiceNote shows VOICE_GONE for every other speaker.
        val profiles = voices ?: return emptyMap()
        val ids = runCatching { profiles.held(speakers.map { it.id }) }.getOrDefault(emptySet())
        return speakers.filter { it.id in ids }.associate { it.ordinal to VoiceReadiness.READY }
    }

    /** The open meeting, if it is the one on screen, no longer recording and writable. */
    private fun editable(): MeetingId? =
        meeting
            ?.takeIf { it.id == _state.value.meetingId }
            ?.takeIf { it.status != MeetingStatus.RECORDING && it.status != MeetingStatus.FINALIZING }
            ?.takeIf { access.allows() }
            ?.id

    private fun header(meeting: Meeting, speakers: List<Speaker>): MeetingHeader {
        // The date is always present; the duration, the count of people and the auto-ended mark
        // appear only when known. For example, two speakers with no duration and no end reason
        // give the date and "2 people", joined by a middle dot.
        val parts = listOfNotNull(
            format.dayMonth(meeting.startedAtEpochMs),
            meeting.durationMs?.let { MeetingTime.duration(it) },
            speakers.size.takeIf { it > 0 }?.let { MeetingStrings.people(it) },
            meeting.endReason?.let { MeetingStrings.AUTO_ENDED },
        )
        return MeetingHeader(
            MeetingTime.title(meeting.title, meeting.startedAtEpochMs, format),
            parts.joinToString(" \u00b7 "),
        )
    }

}
