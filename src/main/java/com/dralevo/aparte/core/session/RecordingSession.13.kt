package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.LabeledRange
import com.dralevo.aparte.core.diarization.MajorityLabel
import com.dralevo.aparte.core.model.SourceKind
import com.dralevo.aparte.core.storage.MeetingRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

class RecordingSession(
    private val repository: MeetingRepository,
    private val settings: PipelineSettings,
    /** Voice anchors by speaker id. */
    private val anchors: MutableMap<Long, FloatArray>,
) : RecorderControl, SpeakerCorrections {

    private val _snapshot = MutableStateFlow(SessionSnapshot())

    /** The growing transcript of each track, merged and shown live. */
    val live = LiveTranscript { publish() }

    /** The live speaker labelling of a call. */
    private var tracker: SpeakerTracker? = null

    /** The meeting's speaker names and their numbering. */
    internal var book: SpeakerBook? = null

    /** Labels the finished call in one pass and rebuilds what is on screen from it. */
    private suspend fun applyFinalSpeakers(
        id: MeetingId,
        ranges: List<LabeledRange>,
        requested: Int? = null,
    ) {
        val book = book ?: return
        // With no ranges, nothing is recut and no review is published.
        if (ranges.isEmpty()) return

        // Captured before the repository and book change, so the rename check can compare the old
        // numbering with the new.
        val before = book.ordinalsById()
        // Recut the stored segments along the final ranges.
        val segments = recut(id, ranges)
        // Segments with no majority label are left out, so the planner gets no label for them.
        val labels =
            segments.mapNotNull { segment ->
                MajorityLabel.of(segment.startMs, segment.endMs, near(ranges, segment))
                    ?.let { segment.id to it }
            }.toMap()
        val encoded = SpeakerLayoutPlanner.plan(segments, labels, settings.speakerColors, before, book.named())
        repository.applySpeakers(id, encoded)

        // Reread from the repository so the book and anchors follow what was actually stored.
        val saved = repository.speakers(id)
        book.reset(saved)
        // Drop the anchors of speakers that no longer exist.
        anchors.keys.retainAll(saved.map { it.id }.toSet())
        live.assign(
            repository.segments(id)
                .filter { it.source == SourceKind.SYSTEM }
                .associate { it.id to it.speakerId },
        )
        // Re-match the live tracker against the final labels.
        tracker?.let { recognize(it, true) }

        holdVoices()

        val after = saved.associate { it.id to it.ordinal }
        // A speaker that vanished also counts, since its missing ordinal never equals the old one.
        val rename = before.any { (id, ordinal) -> after[id] != ordinal }
        _snapshot.update { it.copy(speakerReview = SpeakerReview(saved.size, rename, requested)) }
        publish()
    }
}
