package com.dralevo.aparte.ai.llm

/** Token usage counts; each field defaults to 0. */
data class Usage(val inputTokens: Long = 0, val outputTokens: Long = 0, val cacheReadTokens: Long = 0, val cacheWriteTokens: Long = 0) {
    /**
     * Cache reads and writes count as input, so 100 + 20 + 5 = 125.
     */
    val totalInputTokens: Long
        get() = inputTokens + cacheReadTokens + cacheWriteTokens
}
