package com.dralevo.aparte.core.audio

import com.dralevo.aparte.core.model.SourceKind

/**
 * Mono float PCM for one source at [SAMPLE_RATE]. [endNanos] is the time the last
 * sample was captured; [startNanos] is derived from it and the sample count.
 *
 * [synthetic] marks silence invented to bridge a stream gap rather than captured
 * audio.
 *
 * [droppedNanos] reports capture the source knows was lost while this frame stayed
 * live.
 */
class AudioFrame(
    val source: SourceKind,
    val samples: FloatArray,
    val endNanos: Long,
    val synthetic: Boolean = false,
    val droppedNanos: Long = 0L,
) {
    /**
     * At 16 kHz every sample is exactly 62,500 ns, so 160 samples give 10 ms with no truncation.
     */
    val durationNanos: Long get() = samples.size * NANOS_PER_SECOND / SAMPLE_RATE
    /**
     * Recomputed on each read, so it always agrees with endNanos and the sample count.
     */
    val startNanos: Long get() = endNanos - durationNanos
}
