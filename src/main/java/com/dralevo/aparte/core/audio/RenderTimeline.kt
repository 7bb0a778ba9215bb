package com.dralevo.aparte.core.audio

/**
 * Time-aligned ring of the reference (far-end) signal.
 *
 * Indexed by the sample instant derived from each write's end time, not by
 * call order. Gaps read as silence.
 */
class RenderTimeline(
    private val originNanos: Long,
    seconds: Int = 10,
) {
    /**
     * Sized at 16,000 slots per second, so the default 10 s gives 160,000 slots.
     */
    private val ring = FloatArray(seconds * 16_000)
    /**
     * One past the newest written index; MIN_VALUE means nothing has been written yet.
     */
    private var high = Long.MIN_VALUE

    /** Record a render whose last sample arrives at [endNanos]. */
    fun write(samples: FloatArray, endNanos: Long) {
        val end = index(endNanos)
        val start = end - samples.size

        // zero what would otherwise be read back stale, so a skipped interval
        // resolves to silence
        if (high != Long.MIN_VALUE && start > high)
            // Capped at one ring length, so a gap longer than the ring clears each slot once.
            for (i in high until minOf(start, high + ring.size)) ring[slot(i)] = 0f

        for (i in samples.indices) ring[slot(start + i)] = samples[i]
        // high only moves forward; a late, earlier write lands in place without pulling it back.
        if (end > high) high = end
    }

    /**
     * The reference over a mic sample that arrived at [endNanos]. Slots never
     * written read back as silence.
     */
    fun read(endNanos: Long, count: Int): FloatArray {
        val end = index(endNanos)
        val out = FloatArray(count)
        if (high == Long.MIN_VALUE) return out
        for (i in 0 until count) {
            val t = end - count + i
            // outside the span the ring still holds
            if (t >= high || t < high - ring.size) continue
            out[i] = ring[slot(t)]
        }
        return out
    }

    private fun index(nanos: Long) = nanosToSamples(nanos - originNanos)
    /**
     * floorMod keeps indices before the origin, which are negative, within the ring.
     */
    private fun slot(i: Long) = Math.floorMod(i, ring.size.toLong()).toInt()
}
