/*
 * Constants give each skill a fixed string id, and two collections pick subsets of those ids,
 * while the source wraps the embedded skill files.
 */
package com.dralevo.aparte.ai.skills

/**
 * Ids of the skills that ship with the app.
 */
object BuiltInSkills {
    const val SUMMARY = "summary"

    const val NEXT_STEPS = "next-steps"

    const val CODE = "code"

    const val ASK = "ask"

    const val INTERVIEW_SUMMARY = "interview-summary"

    const val INTERVIEW_FOLLOWUPS = "interview-followups"

    const val TECH_QA = "tech-qa"

    const val DAILY_UPDATES = "daily-updates"

    const val RISKS = "risks"

    const val REFINEMENT = "refinement"

    const val INTERVIEW_COVERAGE = "interview-coverage"

    const val INTERVIEW_NEXT_QUESTION = "interview-next-question"

    const val INTERVIEW_NOTES = "interview-notes"

    const val INSIGHTS = "insights"

    const val PREPARE = "prepare"

    /**
     * Only these three ids are in this set, and membership checks ignore order.
     */
    val ROUTED: Set<String> = setOf(SUMMARY, NEXT_STEPS, CODE)

    /**
     * This is a list rather than a set, so its order is preserved.
     */
    val WRAP_UP: List<String> = listOf(SUMMARY)

    /** The embedded skill files, loaded on first use. */
    val source: SkillSource by lazy { FileSkillSource(EmbeddedSkills.files) }
}
