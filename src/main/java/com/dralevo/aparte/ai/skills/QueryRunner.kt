package com.dralevo.aparte.ai.skills

/**
 * Resolves the skill's queries.
 */
public interface QueryRunner {
    /** Answers the calls. */
    public suspend fun run(
        calls: List<QueryCall>,
        next: Int,
    ): QueryRound
}
