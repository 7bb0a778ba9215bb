package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.model.EndReason
import com.dralevo.aparte.core.model.MeetingId
import com.dralevo.aparte.core.model.TimedWord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class RecordingSession(
    private val engine: TranscriptionEngine,
    private val languages: LanguageSetProvider,
    private val preferences: Preferences,
    private val offline: OfflineStore? = null,
    private val speakers: SpeakerLabeler? = null,
    private val voices: VoiceProfiles? = null,
    queueConfig: QueueConfig = QueueConfig(),
    private val onLocalWrite: suspend (Meeting, List<Sentence>, Map<String, LabelHistory>, Map<Long, FloatArray>) -> Unit = { _, _, _, _ -> },
) : RecorderControl, SpeakerCorrections {

    private val lock = Mutex()
    private val speakerLock = Mutex()
    private var tracker: SpeakerTracker? = null
    private var book: SpeakerBook? = null
    private val anchors = mutableMapOf<Long, FloatArray>()
    private val held = mutableSetOf<Long>()

    private val _snapshot = MutableStateFlow(SessionSnapshot())
    private val live = LiveTranscript()
    private var meetingId: MeetingId? = null
    private var queue: DecodeQueue? = null

    override suspend fun dismissReview() {
        speakerLock.withLock {
            _snapshot.update { it.copy(committedId = null) }
            // committedId is cleared even while recording, but speakers are only dropped once the
            // session is inactive.
            if (getState().active) return
            keepVoices()
            discardSpeakers()
            _snapshot.update { it.copy(voiceReadiness = readiness()) }
        }
    }

    // Only valid once the recording has stopped.
    override suspend fun release() {
        lock.withLock {
            if (getState().active) return
            // Takes lock before speakerLock. Any other path that holds both must use the same
            // order, or the two can deadlock.
            speakerLock.withLock {
                keepVoices()
                discardSpeakers()
                _snapshot.update { it.copy(voiceReadiness = readiness()) }
            }
        }
    }

    private suspend fun correct(change: suspend () -> Unit) {
        if (meetingId == null) return
        // With no meeting, or while Preparing or Finalizing, the change is skipped silently and
        // nothing is published.
        if (getState() is RecordingState.Finalizing || getState() is RecordingState.Preparing) return
        speakerLock.withLock {
            change()
            publish()
        }
    }

    private fun discardSpeakers() {
        // book and held survive this, so readiness can still report the held voices.
        tracker?.close()
        tracker = null
        anchors.clear()
    }

    private fun publish() {
        // Read once so every lambda and the ordinals use the same book. Without a book, labels are
        // null and every sentence counts as diarized.
        val names = book
        _snapshot.update {
            // When there is no queue, the previous queue status is kept.
            it.copy(
                sentences = live.sentences(
                    speaker = { speakerId -> names?.label(speakerId) },
                    source = { speakerId -> names?.isDiarized(speakerId) ?: true },
                    speakerTotal = { speakerId -> names?.ordinal(speakerId) },
                ),
                speakers = names?.ordinals().orEmpty(),
                queue = queue?.status?.value ?: it.queue,
                voiceReadiness = readiness(),
            )
        }
    }

    private fun readiness(): Map<Int, VoiceReadiness> {
        val names = book ?: return emptyMap()
        if (voices == null) return emptyMap()
        // No tracker this session: only the held voices count, all as ready.
        if (tracker == null) return held
            .mapNotNull { id -> names.ordinal(id)?.let { it to VoiceReadiness.READY } }
            .toMap()
        val spans = live.spans()
        return names.ids().mapNotNull { id ->
            names.ordinal(id)?.let { ordinal ->
                // At least 20 s of speech marks a voice as ready.
                ordinal to when {
                    speech(spans[id]) >= 20_000L -> VoiceReadiness.READY
                    else -> VoiceReadiness.SHORT
                }
            }
        }.toMap()
    }

    /** Records the failure without throwing; the snapshot carries the reason. */
    private fun fail(reason: FailureReason, message: String): Boolean {
        // Replaces the whole snapshot, dropping sentences and speakers. Returns false so callers
        // can return its result.
        _snapshot.value = SessionSnapshot(state = RecordingState.Failed(reason, message))
        return false
    }

    // For example, a word at 100–400 with offset 5000 becomes 5100–5400.
    private fun TimedWord.shifted(offsetMs: Long): TimedWord =
        TimedWord(text, startMs + offsetMs, endMs + offsetMs)

    private val EndReason.key: String
        get() = name.lowercase()
}
