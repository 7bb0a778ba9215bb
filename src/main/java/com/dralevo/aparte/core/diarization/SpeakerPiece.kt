package com.dralevo.aparte.core.diarization

import com.dralevo.aparte.core.model.TimedWord

/**
 * A run of words sharing one cluster ([label] null = unlabeled).
 */
class SpeakerPiece(val words: List<TimedWord>, val label: Int?) {
    /**
     * first() and last() throw on an empty list, so a piece needs words.
     */
    val startMs: Long get() = words.first().startMs
    val endMs: Long get() = words.last().endMs
    val durationMs: Long get() = endMs - startMs
}
