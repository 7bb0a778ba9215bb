package com.dralevo.aparte.feature.notes

/** Um áudio aberto para reprodução. */
interface AudioClip {
    val durationMs: Long

    fun positionMs(): Long

    fun playing(): Boolean

    fun play()

    fun pause()

    /**
     * Uses the same millisecond scale as positionMs and durationMs.
     */
    fun seek(positionMs: Long)

    fun close()
}
