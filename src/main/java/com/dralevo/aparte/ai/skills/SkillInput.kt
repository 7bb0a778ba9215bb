package com.dralevo.aparte.ai.skills

/**
 * Skill.asksQuestion is true only for TRANSCRIPT_QUESTION; every other constant counts as asking
 * nothing.
 */
enum class SkillInput {
    TRANSCRIPT,
    /** Transcript plus a question. */
    TRANSCRIPT_QUESTION,
}
