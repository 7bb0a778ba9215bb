package com.dralevo.aparte.ai.llm

/** A feature a backend may support. */
enum class LlmCapability { Streaming, StructuredOutput, PromptCaching, Effort }
