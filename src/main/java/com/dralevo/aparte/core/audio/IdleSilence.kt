package com.dralevo.aparte.core.audio

import com.dralevo.aparte.core.model.SourceKind

/**
 * Gives a source that has stopped delivering audio a heartbeat of synthetic silence,
 * so its clock keeps moving.
 *
 * Silence is only produced once [holdNanos] have passed since the last heard frame,
 * and only for a gap larger than [toleranceNanos].
 */
class IdleSilence(
    private val source: SourceKind,
    private val holdNanos: Long = 200_000_000,
    private val toleranceNanos: Long = 20_000_000,
    /** Cap on one filled gap, matching [ContinuousStream]. */
    private val maxNanos: Long = 1_000_000_000,
) {
    private var endNanos: Long? = null
    private var heardNanos = 0L

    /** Record a delivered frame and pass it through. */
    fun heard(frame: AudioFrame, nowNanos: Long): AudioFrame {
        endNanos = frame.endNanos
        heardNanos = nowNanos
        return frame
    }

    /** Synthetic audio to bring the stream up to [nowNanos], or `null` when not needed. */
    fun quiet(nowNanos: Long): AudioFrame? {
        val end = endNanos ?: return null
        // Nothing is invented until holdNanos have passed since the last delivered frame.
        if (nowNanos - heardNanos < holdNanos) return null
        // Measured up to now minus holdNanos. Example: now 1 s and last end 500 ms give a 300 ms
        // gap, so 4,800 samples.
        val gap = (nowNanos - holdNanos) - end
        if (gap <= toleranceNanos) return null

        val samples = nanosToSamples(gap.coerceAtMost(maxNanos))
        val frame = AudioFrame(
            source,
            FloatArray(samples.toInt()),
            endNanos = end + samplesToNanos(samples),
            synthetic = true,
        )
        // The next call continues from this silence instead of refilling from the last real frame.
        endNanos = frame.endNanos
        return frame
    }
}
