package com.dralevo.aparte.core.storage

/**
 * Validation for the structured interview plan. A typed-and-cleared field or a
 * run of blank lines is not content, so [clean] drops it — and
 * [InterviewPlan.empty] then tells the caller the whole plan is empty.
 */
object InterviewPlans {
    /** The role's size cap — 4000, like the free-text description ([MeetingContexts]). */
    const val MAX_ROLE = 4000

    /** The longest a competency or question line may run ([items] cuts at it). */
    const val MAX_ITEM = 300

    /** The most lines a section may carry. */
    const val MAX_ITEMS = 40

    /**
     * A leading list marker — a "-", "*", bullet, or a number followed by "." or ")".
     */
    private val BULLET = Regex("^([-*•]|\\d+[.)])\\s*")

    /**
     * Split [text] into items: each line trimmed and stripped of its list
     * marker, blank lines dropped, each item capped at [MAX_ITEM],
     * de-duplicated, and no more than [MAX_ITEMS] kept.
     */
    fun items(text: String): List<String> =
        text.lines()
            .map { it.trim().replace(BULLET, "").trim() }
            .filter { it.isNotEmpty() }
            .map { it.take(MAX_ITEM) }
            .distinct()
            .take(MAX_ITEMS)

    /** Normalize a plan for storage: trimmed role under its cap, each section
     *  cleaned. May come out [InterviewPlan.empty]. */
    fun clean(plan: InterviewPlan) = InterviewPlan(
        role = plan.role.trim().take(MAX_ROLE),
        competencies = items(plan.competencies.joinToString("\n")),
        questions = items(plan.questions.joinToString("\n")),
    )

    /** Join items for a textarea, one per line. */
    fun text(items: List<String>): String = items.joinToString("\n")
}
