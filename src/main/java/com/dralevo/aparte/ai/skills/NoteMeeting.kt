package com.dralevo.aparte.ai.skills

/**
 * Facts on a meeting note: its title, when it started, whether it is still
 * [live], and its transcript.
 */
data class NoteMeeting(
    val title: String,
    val startedAtEpochMs: Long,
    val live: Boolean,
    val transcript: String,
)
