package com.dralevo.aparte.core.common

/** The capture pipeline's health. */
data class CaptureLoad(
    /** Newest-buffer age at this instant. */
    val lagMs: Long = 0,
    /** Worst lag observed. */
    val peakLagMs: Long = 0,
    /** How long a silence has been held open. */
    val silenceMs: Long = 0,
    /** Total rewinds. */
    val rewinds: Int = 0,
    /** Audio discarded by overrun. */
    val droppedMs: Long = 0,
)
