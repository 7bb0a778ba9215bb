package com.dralevo.aparte.feature.meeting

/**
 * The recording while it runs.
 */
data class BarRecording(
    val phase: BarPhase,
    val elapsedMs: Long = 0,
    /** Current input level. */
    val level: Float = 0f,
    /** Whether the microphone is part of this recording. */
    val microphone: Boolean = true,
)
