package com.dralevo.aparte.core.diarization

import com.dralevo.aparte.core.model.TimedWord

/**
 * Assigns each transcription word to the speaker whose range covers the word's midpoint.
 * Adjacent words that resolve to the same speaker collapse into one piece.
 */
object WordSpeakerCut {
    fun cut(
        words: List<TimedWord>,
        ranges: List<LabeledRange>,
        settings: DiarizationSettings = DiarizationSettings()
    ): List<SpeakerPiece> {
        if (words.isEmpty()) return emptyList()
        // With no ranges, all words form one piece with a null label.
        if (ranges.isEmpty()) return listOf(SpeakerPiece(words, null))

        // The midpoint uses integer division, so a word spanning 100 to 251 ms is looked up at
        // 175.
        val labeled = words.map { it to labelAt((it.startMs + it.endMs) / 2, ranges) }
        var pieces = group(labeled)

        // Fold any piece that is too short in words or duration into one of its neighbours
        // until none is left or only one piece remains.
        while (pieces.size > 1) {
            val small = pieces.indexOfFirst {
                it.words.size < settings.minPieceWords || it.durationMs < settings.minPieceMs
            }
            if (small < 0) break
            pieces = absorb(pieces, small)
        }
        return pieces
    }

    /** The speaker owning [ms], or whichever turn is nearest when it falls in a gap. */
    fun labelAt(ms: Long, ranges: List<LabeledRange>): Int =
        ranges.firstOrNull { ms >= it.startMs && ms < it.endMs }?.label
            ?: ranges.minBy { distance(ms, it) }.label

    private fun distance(ms: Long, range: LabeledRange): Long =
        when {
            ms < range.startMs -> range.startMs - ms
            // The end is exclusive, matching labelAt, so a time equal to endMs lies 0 ms past it.
            ms >= range.endMs -> ms - range.endMs
            else -> 0.toLong()
        }

    private fun group(labeled: List<Pair<TimedWord, Int?>>): List<SpeakerPiece> {
        val out = ArrayList<SpeakerPiece>()
        var current = ArrayList<TimedWord>()
        var label = labeled.first().second
        for ((word, wordLabel) in labeled) {
            if (wordLabel != label && current.isNotEmpty()) {
                out.add(SpeakerPiece(current, label))
                current = ArrayList()
            }
            label = wordLabel
            current.add(word)
        }
        out.add(SpeakerPiece(current, label))
        return out
    }

    /** Merges the piece at [index] into the neighbour with the longer duration; ties go to the earlier one. */
    private fun absorb(pieces: List<SpeakerPiece>, index: Int): List<SpeakerPiece> {
        val before = pieces.getOrNull(index - 1)
        val after = pieces.getOrNull(index + 1)
        val target = when {
            after == null -> index - 1
            before == null -> index + 1
            // On equal durations the earlier neighbour wins.
            before.durationMs >= after.durationMs -> index - 1
            else -> index + 1
        }
        val label = pieces[target].label
        val relabeled = pieces.mapIndexed { i, piece ->
            if (i == index) SpeakerPiece(piece.words, label) else piece
        }
        // Regrouping merges the relabeled piece with its target, and with the piece on its other
        // side when that shares the label, so each pass removes at least one piece and the loop
        // ends.
        return group(relabeled.flatMap { piece -> piece.words.map { it to piece.label } })
    }
}
