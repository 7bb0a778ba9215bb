package com.dralevo.aparte.feature.meeting

/** What a meeting sent to cloud AI: the sends, their tokens, the priced cost and the models. */
data class AiUse(
    val sends: Int = 0,
    val inputTokens: Long = 0,
    val outputTokens: Long = 0,
    /** Null when no send could be priced. */
    val costUsd: Double? = null,
    /** Whether every send was priced, so [costUsd] is the whole cost. */
    val costExact: Boolean = true,
    val models: List<ModelUse> = emptyList(),
)
