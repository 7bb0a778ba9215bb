package com.dralevo.aparte.core.session

/** Backlog state for "transcription is falling behind" UI. */
data class QueueStatus(
    val pendingFinals: Int = 0,
    val pendingProvisionals: Int = 0,
    val oldestFinalWaitMs: Long = 0,
    val delayed: Boolean = false,
)
