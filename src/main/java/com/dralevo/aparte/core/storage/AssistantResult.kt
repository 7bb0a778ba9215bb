package com.dralevo.aparte.core.storage

// The assistant's answer to one run.
data class AssistantResult(
    val status: AssistantStatus,
    val text: String,
    val json: String? = null,
    val error: String? = null,
    val inputTokens: Long? = null,
    val outputTokens: Long? = null,
)
