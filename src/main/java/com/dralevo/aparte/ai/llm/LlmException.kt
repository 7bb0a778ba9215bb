package com.dralevo.aparte.ai.llm

/**
 * The typed failure a provider adapter throws, carrying its [error].
 */
class LlmException(val error: LlmError) : RuntimeException(error.message)
