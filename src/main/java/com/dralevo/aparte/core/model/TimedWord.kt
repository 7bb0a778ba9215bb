package com.dralevo.aparte.core.model

/**
 * A transcribed word with its start and end offsets in milliseconds.
 */
data class TimedWord(
    val text: String,
    val startMs: Long,
    val endMs: Long,
)
