package com.dralevo.aparte.core.audio

/**
 * Turns live capture into a continuous chunk stream addressed by sample position.
 *
 * - A gap larger than the tolerance is filled with zeros, because the sample count is
 *   the contract; a gap longer than [maxFillNanos] is filled only up to that cap and a
 *   new timeline is anchored at the frame's start.
 * - A frame that arrives earlier than expected (beyond the tolerance) is not dropped or
 *   replayed: it is emitted at the current position and re-anchored there.
 * - [suspendTiming] discards the expected time, so the next frame opens a fresh anchor
 *   instead of being measured against the previous one.
 *
 * The tolerance exists because neighbouring frames legitimately deviate slightly in time.
 */
class ContinuousStream(
    private val toleranceNanos: Long = 20_000_000,
    /** Cap on a filled gap; anything longer starts a new timeline rather than padding further. */
    private val maxFillNanos: Long = 1_000_000_000,
) {
    /**
     * Anchors are appended at the current position, which only grows, so their samples never
     * decrease; nanosAt's binary search depends on that order.
     */
    private class Anchor(val sample: Long, val nanos: Long)

    /** Where each timeline segment began, so sample positions map back to capture time. */
    private val anchors = mutableListOf<Anchor>()

    /**
     * Capture time the next frame should start at; null before the first frame and after
     * suspendTiming.
     */
    private var expectedNanos: Long? = null

    /** Next sample position to be emitted. */
    var position = 0L
        private set

    /** Samples of zeros substituted for a gap. */
    var filledSamples = 0L
        private set

    /** Frames that arrived early and were re-anchored onto a fresh timeline. */
    var rewinds = 0
        private set

    /** Whether any audio has passed through, i.e. whether [nanosAt] can answer yet. */
    val started: Boolean get() = anchors.isNotEmpty()

    /** Append [frame] and return what should reach the engine, silence-fill included. */
    fun accept(frame: AudioFrame): List<StreamChunk> {
        val out = mutableListOf<StreamChunk>()
        val start = frame.startNanos
        val expected = expectedNanos

        if (expected == null) {
            anchors += Anchor(position, start)
        } else {
            val gap = start - expected
            when {
                gap > toleranceNanos -> {
                    // Example: expected 100 ms and a start at 150 ms give a 50 ms gap, which
                    // becomes 800 zero samples. A 3 s gap is capped at 1 s, which is 16,000 zeros.
                    val fill = silence(nanosToSamples(gap.coerceAtMost(maxFillNanos)))
                    filledSamples += fill.samples.size
                    out += fill
                    // The fill is emitted first, so this anchor sits after the zeros and maps the
                    // frame's first sample to its real start time.
                    if (gap > maxFillNanos) {
                        // Too long to pad fully: open a new timeline here.
                        anchors += Anchor(position, start)
                    }
                }
                // No samples are dropped or replayed; only the time mapping restarts.
                gap < -toleranceNanos -> {
                    // Behind the expected position: the samples still follow on at the
                    // current position, so they open a new timeline.
                    rewinds++
                    anchors += Anchor(position, start)
                }
            }
        }

        out += emit(frame.samples)
        // Set even after a rewind or re-anchor, so the next frame is measured against the newest
        // timeline.
        expectedNanos = frame.endNanos
        return out
    }

    /**
     * Make the next gap measurement meaningless, so the following frame opens a fresh
     * timeline instead of being compared against the previous frame's end.
     */
    fun suspendTiming() {
        expectedNanos = null
    }

    /**
     * The capture-clock instant of a sample, measured from the anchor of the segment
     * that contains it.
     */
    fun nanosAt(sample: Long): Long {
        check(anchors.isNotEmpty()) { "stream has no audio yet" }
        // Binary search for the last anchor at or before the sample.
        var lo = 0
        var hi = anchors.lastIndex
        while (lo < hi) {
            // Rounding mid up makes every `lo = mid` step progress, so the loop cannot stall when
            // hi = lo + 1.
            val mid = (lo + hi + 1) ushr 1
            if (anchors[mid].sample <= sample) lo = mid else hi = mid - 1
        }
        val anchor = anchors[lo]
        return anchor.nanos + samplesToNanos(sample - anchor.sample)
    }

    /**
     * The count comes from a gap capped at maxFillNanos, which is 16,000 samples at the default,
     * so toInt does not truncate there.
     */
    private fun silence(count: Long): StreamChunk = emit(FloatArray(count.toInt()))

    private fun emit(samples: FloatArray): StreamChunk =
        StreamChunk(position, samples).also { position += samples.size }
}
