package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.NameSource
import com.dralevo.aparte.core.storage.MeetingRepository
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val repository: MeetingRepository,
    private val timestamps: TimestampFormatter = ClockTimestampFormatter(),
) : RecorderControl, SpeakerCorrections {

    private val lock = Mutex()

    // Held while the final speakers are worked out; separate from [lock].
    private val speakerLock = Mutex()
    private var tracker: SpeakerTracker? = null
    private var book: SpeakerBook? = null

    // Voices refused per speaker, so they are never matched to him again.
    private val rejected = mutableMapOf<Long, MutableSet<Long>>()
    private val anchors = mutableMapOf<Long, FloatArray>()
    private val live: LiveTranscript = LiveTranscript(timestamps)
    private var meetingId: MeetingId? = null

    /**
     * The voice behind [ordinal] is not him: record it so it never becomes him
     * again, then put him down as unrecognised.
     */
    override suspend fun rejectVoice(ordinal: Int): Unit = correct {
        val names = book ?: return@correct
        val speakerId = names.idOf(ordinal) ?: return@correct
        // Only a recognised speaker has a voice to refuse; anyone else is left as is.
        if (!names.recognized(speakerId)) return@correct
        // Reads his voice before the name is cleared on the next line.
        refuse(speakerId)
        names.set(speakerId, null, NameSource.USER, null)
        anchors.remove(speakerId)
    }

    private fun refuse(speakerId: Long) {
        val voices = book ?: return
        val voice = voices.voiceOf(speakerId) ?: return
        // Refusals add up per speaker, and the same voice refused twice is stored once.
        rejected.getOrPut(speakerId) { mutableSetOf() }.add(voice)
    }

    override suspend fun editSentence(segmentId: Long, span: IntRange?, text: String, model: String?) = correct {
        val id = meetingId ?: return@correct
        // The edit is applied to the stored text, not the live copy; an unknown segment does
        // nothing.
        val stored = repository.segments(id).firstOrNull { it.id == segmentId } ?: return@correct
        val saved = repository.editSegment(
            segmentId,
            SentenceText.replace(stored.text, span, text),
            model,
        ) ?: return@correct
        // The live transcript changes only after the repository returns the saved segment, and
        // takes its values from it.
        live.retext(segmentId, saved.text, saved.original, saved.editedModel)
    }

    override suspend fun restoreSentence(segmentId: Long) = correct {
        val saved = repository.restoreSegment(segmentId) ?: return@correct
        live.retext(segmentId, saved.text, saved.original, saved.editedModel)
    }

    // Re-runs the final speaker pass with [count] speakers once the recording
    // is done or was interrupted.
    override suspend fun correctSpeakerCount(count: Int) {
        val id = meetingId ?: return
        val current = state
        // Ignored while recording is still running.
        if (current !is RecordingState.Done && current !is RecordingState.Interrupted) return
        val tracked = tracker ?: return
        speakerLock.withLock {
            applyFinalSpeakers(id, tracked.finalRanges(count), count)
        }
    }

}
