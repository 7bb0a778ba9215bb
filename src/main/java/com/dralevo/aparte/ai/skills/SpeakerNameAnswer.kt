package com.dralevo.aparte.ai.skills

/**
 * A model's answer for one speaker: the name given to it, the line indices that support it and
 * an optional name found in the transcript.
 */
data class SpeakerNameAnswer(
    val speaker: String,
    val name: String?,
    val evidence: List<Int>,
    val memory: String? = null,
)
