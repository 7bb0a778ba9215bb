package com.dralevo.aparte.core.audio

/** Block of mono samples with an absolute 16 kHz offset of its first sample. */
class StreamChunk(
    val startSample: Long,
    val samples: FloatArray,
) {
    /**
     * Exclusive; a chunk starting at 1000 with 320 samples ends at 1320.
     */
    val endSample: Long get() = startSample + samples.size
}
