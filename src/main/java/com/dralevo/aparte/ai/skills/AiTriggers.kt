package com.dralevo.aparte.ai.skills

import com.dralevo.aparte.core.audit.AiTrigger

/**
 * Classifies a skill call as automatic or user-initiated.
 *
 * A skill id absent from [automatic] is recorded as a user action.
 */
object AiTriggers {
    /** Skill id -> the setting that governs it. */
    private val automatic: Map<String, String> = mapOf(
        "meeting-title" to "auto_title",
        "speaker-names" to "auto_speaker_names",
        "sentence-fix" to "auto_sentence_fix",
        "memory" to "memory_learning",
        "memory-merge" to "memory_learning",
        "folder-memory" to "memory_learning",
        "memory-split" to "memory_learning",
        "agent-route" to "auto_agents",
        "request-route" to "auto_agents",
    )

    /**
     * Only ids listed above count as automatic, so an unknown or misspelled id is recorded as
     * USER. Four memory ids share memory_learning.
     */
    fun of(skillId: String): AiTrigger =
        if (skillId in automatic) AiTrigger.AUTOMATIC else AiTrigger.USER

    /** The setting that owns this call, or `null` for a user action. */
    fun setting(skillId: String): String? = automatic[skillId]
}
