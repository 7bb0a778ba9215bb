package com.dralevo.aparte.core.session

import com.dralevo.aparte.core.diarization.KnownVoice
import com.dralevo.aparte.core.diarization.VoiceMatcher
import com.dralevo.aparte.core.model.NameSource

/*
 * This file shows one part of the RecordingSession class. The part handles
 * recognising speakers from their voices and naming them in the speaker book.
 * Members used here but declared in other parts:
 *   private fun speech(spans: List<LongRange>): Long
 */
class RecordingSession : RecorderControl, SpeakerCorrections {

    /** The speakers of this session and the names given to them. */
    var book: SpeakerBook? = null

    private var known: List<KnownVoice> = emptyList()
    private val rejected = mutableMapOf<Long, MutableSet<Long>>()
    private val tried = mutableMapOf<Long, Long>()
    internal val live = LiveTranscript()

    /**
     * Matches the speakers' voices against the known voices and names the
     * matched speakers in the book.
     */
    private suspend fun recognize(
        speakers: SpeakerTracker,
        takeEnrolled: Boolean
    ) {
        val b = book ?: return
        if (known.isEmpty()) return
        // One snapshot keeps the speech totals and the voice spans consistent.
        val snapshot = live.spans()
        // Retry every 10 s of new speech.
        val candidates = b.ids().filter { id ->
            when {
                // Names the user gave are never overwritten, even in a forced pass.
                b.namedByUser(id) -> false
                takeEnrolled -> true
                b.recognized(id) -> false
                else -> {
                    // Half of Long.MIN_VALUE stands for "never tried", so the first pass counts
                    // all speech without the subtraction overflowing. For example, a speaker tried
                    // at 12_000 ms is next tried at 22_000 ms or later.
                    val s = speech(snapshot[id])
                    (s >= 10_000L &&
                            s - (tried[id] ?: (Long.MIN_VALUE / 2)) >=
                            10_000L).also { if (it) tried[id] = s }
                }
            }
        }
        if (candidates.isEmpty()) return
        val vectors = candidates.mapNotNull { id ->
            val spans = snapshot[id] ?: return@mapNotNull null
            speakers.voice(spans)?.let { id to it }
        }.toMap()
        // Voices already held by recognized speakers outside this batch are
        // not handed out again. Forced passes match with a lower threshold.
        val taken = b.ids()
            .filter { it !in candidates && b.recognized(it) }
            .mapNotNull { b.voiceOf(it) }.toSet()
        val matched = VoiceMatcher.match(
            vectors, known, if (takeEnrolled) 0.80f else 0.85f,
            rejected = rejected, taken = taken
        )
        for (id in candidates) {
            val voice = matched[id]
            // The book is left untouched when the match equals the voice already on record.
            if (voice != null && (b.voiceOf(id) != voice)) {
                // A different voice than the one on record: name the speaker after it.
                val name = known.first { it.id == voice }.name
                b.set(id, name, NameSource.VOICE, voice)
            }
            // A forced pass found no match: drop the earlier recognition.
            if (voice == null && takeEnrolled && b.recognized(id))
                // This also runs for a candidate that yielded no voice vector, so a forced pass
                // clears its recognition too.
                b.set(id, null, NameSource.VOICE, null)
        }
    }
}
