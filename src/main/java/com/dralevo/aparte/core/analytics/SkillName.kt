package com.dralevo.aparte.core.analytics

/** A note skill — one of the built-ins, or `custom` for anything else. */
enum class SkillName : AnalyticsId {
    SUMMARY, NEXT_STEPS, CODE, ASK, INSIGHTS, INTERVIEW_SUMMARY, INTERVIEW_FOLLOWUPS,
    INTERVIEW_COVERAGE, INTERVIEW_NEXT_QUESTION, INTERVIEW_NOTES, TECH_QA, DAILY_UPDATES,
    RISKS, REFINEMENT, PREPARE, CUSTOM;

    companion object {
        /**
         * Hyphens become underscores before the id is compared. An unknown or empty id, or
         * "custom" itself, gives CUSTOM.
         */
        fun of(skillId: String): SkillName = entries.firstOrNull {
            it != CUSTOM && it.id == skillId.replace('-', '_')
        } ?: CUSTOM
    }
}
