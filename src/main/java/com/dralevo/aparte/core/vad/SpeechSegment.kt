package com.dralevo.aparte.core.vad

/**
 * Un solo segmento de voz ya delimitado. [samples] son floats mono en `[-1, 1]`.
 */
class SpeechSegment(val startSample: Long, val samples: FloatArray) {
    /**
     * The end is exclusive: 512 samples starting at 1000 end at 1512.
     */
    val endSample: Long get() = startSample + samples.size
}
