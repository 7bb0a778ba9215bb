package com.dralevo.aparte.ai.llm

/** One conversation turn, composed of typed parts. */
data class LlmMessage(val role: Role, val parts: List<ContentPart>)
