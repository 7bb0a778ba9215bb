package com.dralevo.aparte.feature.notes

/** Estado de reprodução de um áudio. */
data class AudioTrack(
    val durationMs: Long = 0,
    val positionMs: Long = 0,
    val playing: Boolean = false,
    /** O áudio não pôde ser lido. */
    val failed: Boolean = false,
) {
    val ready get() = durationMs > 0

    /**
     * Zero until a duration is known, then clamped to the 0..1 range.
     */
    val fraction get() = if (durationMs > 0) (positionMs.toFloat() / durationMs).coerceIn(0f, 1f) else 0f
}
