package com.dralevo.aparte.core.diarization

object MajorityLabel {

    fun of(startMs: Long, endMs: Long, ranges: List<LabeledRange>): Int? {
        if (ranges.isEmpty()) return null

        val overlap = HashMap<Int, Long>()
        for (range in ranges) {
            // Ranges that do not touch give zero or negative shared time and are ignored.
            val shared = minOf(endMs, range.endMs) - maxOf(startMs, range.startMs)

            if (shared > 0) overlap[range.label] = (overlap[range.label] ?: 0) + shared
        }

        // With no overlap at all, fall back to the label at the midpoint.
        if (overlap.isNotEmpty()) return overlap.maxBy { it.value }.key
        // Integer division, so the midpoint of 0 and 5 is 2.
        return WordSpeakerCut.labelAt((startMs + endMs) / 2, ranges)
    }
}
