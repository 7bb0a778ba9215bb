package com.dralevo.aparte.ai.skills

/**
 * What one round of queries answered with: the results and any quoted passages.
 */
public data class QueryRound(
    val results: List<QueryResult>,
    val passages: List<Passage> = emptyList(),
)
