package com.dralevo.aparte.ai.llm

/**
 * A model one connection can call; capabilities default to an empty set.
 */
data class LlmModel(
    val id: String,
    val displayName: String,
    /** The context window, in tokens. */
    val contextTokens: Int,
    val capabilities: Set<LlmCapability> = emptySet(),
)
