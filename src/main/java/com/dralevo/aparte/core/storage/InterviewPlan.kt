package com.dralevo.aparte.core.storage

/**
 * The structured interview plan for a meeting: the [role] plus the
 * [competencies] and [questions] sections, one item per entry.
 */
data class InterviewPlan(
    val role: String = "",
    val competencies: List<String> = emptyList(),
    val questions: List<String> = emptyList(),
) {
    /** True when every field is blank — nothing worth storing or injecting. */
    val empty: Boolean get() = role.isBlank() && competencies.isEmpty() && questions.isEmpty()

    /** Approximate size of this plan in characters: the role plus every item
     *  and its line break. A rough budget, not a token count. */
    val chars: Int get() =
        role.length +
            competencies.sumOf { it.length + 1 } +
            questions.sumOf { it.length + 1 }
}
