package com.dralevo.aparte.core.session

/**
 * Groups non-silent chunks into sentences (closed by [pauseSamples] of silence)
 * and forces a cut if a sentence never pauses for [maxSamples] of speech.
 */
class SentenceTracker(
    private val pauseSamples: Long,
    private val maxSamples: Long,
) {
    /**
     * This is the id of the open or next sentence; it only advances on close, so ids run 0, 1, 2,
     * and so on.
     */
    var nextId = 0L
        private set

    // -1 marks that no sentence is open.
    private var start = -1L
    private var end = -1L

    /** The sentence in progress, if any. */
    val openId: Long? get() = if (start >= 0L) nextId else null

    /**
     * A non-silent chunk arrived. Returns the sentence closed by this speech
     * (the previous one, when the new speech comes after a pause), if any.
     */
    fun add(segmentStart: Long, segmentEnd: Long): SentenceBounds? {
        // The open sentence closes first when the new chunk starts at least a pause after the last
        // speech, or would stretch it past maxSamples.
        val closed = if (start >= 0L && (segmentStart - end >= pauseSamples || segmentEnd - start > maxSamples)) {
            close()
        } else {
            null
        }
        // Only the first chunk of a sentence sets its start.
        if (start < 0L) {
            start = segmentStart
        }
        // end never moves backwards; after a close it is -1, so the chunk end is taken.
        end = maxOf(end, segmentEnd)
        return closed
    }

    /** Silence reached [nowSample]: close the sentence if it has [pauseSamples] of quiet behind it. */
    fun due(nowSample: Long): SentenceBounds? = if (start >= 0L && nowSample - end >= pauseSamples) close() else null

    /**
     * An audio tick with no voice ([speechEndSample] = end of the last
     * non-silent chunk). If the speech has run longer than [maxSamples],
     * close it.
     */
    fun overdue(speechEndSample: Long): SentenceBounds? =
        if (start >= 0L && speechEndSample - start > maxSamples) close() else null

    /** Closes the open sentence, if any. */
    fun flush(): SentenceBounds? = if (start >= 0L) close() else null

    private fun close(): SentenceBounds {
        val bounds = SentenceBounds(nextId, start, end)
        nextId += 1
        start = -1L
        end = -1L
        return bounds
    }
}
